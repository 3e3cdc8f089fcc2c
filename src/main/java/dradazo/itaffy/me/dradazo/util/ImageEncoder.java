/*
 * Turns an image's encoded bytes into Base64 text.
 */
package dradazo.itaffy.me.dradazo.util;

import android.util.Base64;

public class ImageEncoder {

    // width and height describe the image; the text carries the bytes as they are.
    public String encode(byte[] data, int width, int height) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
