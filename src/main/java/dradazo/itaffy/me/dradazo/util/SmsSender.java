/*
 * Sends SMS through Android's SmsManager. When a message's sent intent comes back, it posts
 * EventMessage("KEY_SMS_SENDED", message, error) on the main thread, error null on success.
 */
package dradazo.itaffy.me.dradazo.util;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

public class SmsSender {
    private static final String ACTION_SMS_SENT = "dradazo.itaffy.me.dradazo.SMS_SENT";

    /**
     * Each instance registers its own receiver on the given context, so every sent result is
     * posted once for each constructed SmsSender.
     */
    public SmsSender(Context context) {
        BroadcastReceiver sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int code = getResultCode();
                // Activity.RESULT_OK (-1) gives a null error; any other code, such as 1 for a
                // generic failure, gives an exception naming that code.
                Throwable error = code == Activity.RESULT_OK ? null : new Exception("SMS not sent, result " + code);
                // The message text comes back from the extra set in send, so listeners can match
                // the result to what they sent.
                EventBus.getDefault().post(new EventMessage("KEY_SMS_SENDED", intent.getStringExtra("message"), error));
            }
        };
        // RECEIVER_NOT_EXPORTED exists from API 33; it keeps other apps from delivering this
        // action to the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(sentReceiver, new IntentFilter(ACTION_SMS_SENT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(sentReceiver, new IntentFilter(ACTION_SMS_SENT));
        }
    }

    public void send(Context context, String phoneNumber, String message) {
        // setPackage makes the broadcast explicit to this app, so the not-exported receiver still
        // gets it.
        Intent sent = new Intent(ACTION_SMS_SENT).setPackage(context.getPackageName()).putExtra("message", message);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every send,
        // replacing its message extra each time.
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, 0, sent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // No delivery intent is given, so only the sent result is reported, never delivery.
        SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, sentIntent, null);
    }
}
