/*
 * Binds and unbinds a camera UID through HiPushSDK, collecting each pushBindResult as {subID,
 * type, result} in a blocking queue because results arrive by callback. poll waits up to 5 seconds
 * and returns null on timeout, which fails the test.
 */
package com.velrevia.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HiPushSDKTest {
    private final BlockingQueue<int[]> results = new LinkedBlockingQueue<int[]>();
    private final HiPushSDK.OnPushResult onResult = new HiPushSDK.OnPushResult() {
        public void pushBindResult(int subID, int type, int result) {
            results.add(new int[]{subID, type, result});
        }
    };

    @Test
    public void bindsAndUnbindsCameraUid() throws Exception {
        HiPushSDK push = new HiPushSDK("token-1", "DEAA123456ABCDE", "acme", onResult);
        push.bind();
        int[] bound = results.poll(5, TimeUnit.SECONDS);
        assertEquals(HiPushSDK.PUSH_TYPE_BIND, bound[1]);
        assertEquals(HiPushSDK.PUSH_RESULT_SUCESS, bound[2]);
        // The bind hands out a subID above 1, which unbind must be given back.
        assertTrue(bound[0] > 1);

        push.unbind(bound[0]);
        assertArrayEquals(new int[]{bound[0], HiPushSDK.PUSH_TYPE_UNBIND, HiPushSDK.PUSH_RESULT_SUCESS},
                results.poll(5, TimeUnit.SECONDS));

        // A null token still reports through the callback, with PUSH_RESULT_NULL_TOKEN.
        new HiPushSDK(null, "DEAA123456ABCDE", "acme", onResult).bind();
        assertEquals(HiPushSDK.PUSH_RESULT_NULL_TOKEN, results.poll(5, TimeUnit.SECONDS)[2]);
    }
}
