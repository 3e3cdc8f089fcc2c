package zaltano.gui;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's bitmaps (legacy graphics, the only mode on every machine here) take raw pixels
 * only at 4 bytes a pixel; the old camera's frames come as RGB_565 (2 bytes, little-endian).
 * Registered for all tests in robolectric.properties, so every test keeps one sandbox.
 */
@Implements(Bitmap.class)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap {

    @Implementation
    protected void copyPixelsFromBuffer(Buffer src) {
        if (getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsFromBuffer(src);
            return;
        }
        ByteBuffer b = ((ByteBuffer) src).order(ByteOrder.LITTLE_ENDIAN);
        int[] px = new int[getWidth() * getHeight()];
        for (int i = 0; i < px.length; i++) {
            int c = b.getShort() & 0xffff;
            px[i] = 0xff000000 | (c >> 11) * 255 / 31 << 16 | (c >> 5 & 63) * 255 / 63 << 8 | (c & 31) * 255 / 31;
        }
        setPixels(px, 0, getWidth(), 0, 0, getWidth(), getHeight());
    }
}
