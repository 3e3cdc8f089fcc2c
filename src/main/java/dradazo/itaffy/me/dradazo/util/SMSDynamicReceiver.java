/*
 * Receives SMS_RECEIVED. A message from the current device's phone goes on the event bus:
 * EVENT_SMS_REVICEIPC with its text when it asks to open the cameras ("a=openipc"), else
 * EVENT_SMS_REVICE_CODE with its text, the host's reply code.
 */
package dradazo.itaffy.me.dradazo.util;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Map;

public class SMSDynamicReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        Map<String, Object> device = DeviceStore.loadDevice(new DatabaseHelper(context));
        if (messages == null || messages.length == 0 || device == null) {
            return;
        }
        String phone = (String) device.get("phone");
        String from = messages[0].getOriginatingAddress();
        if (phone == null || from == null || !from.endsWith(phone)) {
            return;
        }
        String text = "";
        for (SmsMessage message : messages) {
            text += message.getMessageBody();
        }
        String name = text.contains("a=openipc") ? "EVENT_SMS_REVICEIPC" : "EVENT_SMS_REVICE_CODE";
        EventBus.getDefault().post(new EventMessage(name, text));
    }
}
