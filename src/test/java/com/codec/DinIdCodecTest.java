/*
 * Checks DinIdCodec.toDinId: text made by AccessoryKeyCrypto.encrypt comes back as the plain
 * dinId, and text that does not decrypt passes through unchanged.
 */
package com.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.crypto.AccessoryKeyCrypto;

import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.DeviceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DinIdCodecTest {

    @Test
    public void scannedCodeTurnsIntoItsDinIdAndTypeName() {
        String dinId = DinIdCodec.toDinId(AccessoryKeyCrypto.encrypt("00B12345678"));

        assertEquals("00B12345678", dinId);
        // Character 0, here 0, is the SECURITY ordinal of AccessoryType.
        assertEquals(AppConstants.AccessoryType.SECURITY.ordinal(), Integer.parseInt(dinId.substring(0, 1)));
        // Characters 1 and 2, here 0B, are the type code DeviceStore names; an unknown code such
        // as ZZ gives null.
        assertEquals("Door Sensor", DeviceStore.getAccessoryTypeName(dinId.substring(1, 3)));
        assertNull(DeviceStore.getAccessoryTypeName("ZZ"));
    }

    @Test
    public void textThatDoesNotDecryptIsTakenAsThePlainDinId() {
        assertEquals("30612345678", DinIdCodec.toDinId("30612345678"));
    }
}
