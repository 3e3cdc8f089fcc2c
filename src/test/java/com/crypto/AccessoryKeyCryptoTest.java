/*
 * Checks AccessoryKeyCrypto on a devId:pwd string: encrypt changes it, decrypt restores it
 * exactly, and decrypt gives null for text that is not a key.
 */
package com.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessoryKeyCryptoTest {

    @Test
    public void accessoryKeyDecryptsBackToDevIdAndPwd() {
        String key = AccessoryKeyCrypto.encrypt("CAM-000123:ab12cd");

        assertNotEquals("CAM-000123:ab12cd", key);
        assertEquals("CAM-000123:ab12cd", AccessoryKeyCrypto.decrypt(key));
        // Input that is not a key gives null rather than throwing.
        assertNull(AccessoryKeyCrypto.decrypt("not a key"));
    }
}
