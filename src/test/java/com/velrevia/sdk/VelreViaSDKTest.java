/*
 * Checks that VelreViaSDK.init reports onSuccess within 5 seconds and that uninit then returns
 * ERROR_VELREVIA_SUCCESSFUL.
 */
package com.velrevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VelreViaSDKTest {

    @Test
    public void initReportsSuccessAndUninitReturns() throws Exception {
        final CountDownLatch success = new CountDownLatch(1);
        VelreViaSDK.init(new VelreViaSDK.VelreViaInitCallback() {
            // Left empty, so a failed init shows only as the latch timing out.
            public void onFali(int p2pHandle, int p2pXqHandle) {
            }

            public void onSuccess() {
                success.countDown();
            }
        });
        // await returns false after 5 seconds without onSuccess, failing the assert.
        assertTrue(success.await(5, TimeUnit.SECONDS));
        assertEquals(VelreViaP2P.ERROR_VELREVIA_SUCCESSFUL, VelreViaSDK.uninit());
    }
}
