/*
 * One SMS command to the alarm host. The setters fill it in and return the builder; send() addresses
 * it to the current device's phone and hands it to MainApplication's queue, which sends the queued
 * commands one at a time, in order, and sets status to STATUS_SENT or STATUS_ERROR.
 */
package dradazo.itaffy.me.dradazo.util;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.event.EventMessage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

public class CommandBuilder {
    public static final int STATUS_SENT = 1;
    public static final int STATUS_ERROR = 2;

    public String phoneNumbers;
    public String message;
    public String command;
    public String description;
    public int status;
    public boolean fromScan;
    private Context context;
    private boolean waitResponse;
    private boolean confirm;
    private ProgressDialog progressDialog;

    public CommandBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public CommandBuilder setCommand(String command) {
        this.command = command;
        return this;
    }

    public CommandBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    // Shows the description in a progress dialog until the command has been sent.
    public CommandBuilder setWaitResponse(boolean waitResponse) {
        this.waitResponse = waitResponse;
        return this;
    }

    // Asks "Send commands" Yes/No first; only Yes queues the command.
    public CommandBuilder withConfirm(boolean confirm) {
        this.confirm = confirm;
        return this;
    }

    // The command was made from a scanned accessory code.
    public CommandBuilder setFromScan(boolean fromScan) {
        this.fromScan = fromScan;
        return this;
    }

    public void send() {
        if (!confirm) {
            queue();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(LanguageUtil.translate("Send commands"))
                .setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        queue();
                    }
                })
                .setNegativeButton(LanguageUtil.translate("No"), null)
                .show();
        ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }

    private void queue() {
        phoneNumbers = AppUtils.getUserPhone(context);
        message = command;
        if (waitResponse) {
            progressDialog = ProgressDialog.show(context, null, description, true, false);
            EventBus.getDefault().register(this);
        }
        MainApplication.share().addSMSByQueue(this);
    }

    public void onEventMainThread(EventMessage event) {
        if (event.object == this && event.name.startsWith("KEY_SMSSTATUS_SENDED")) {
            EventBus.getDefault().unregister(this);
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The screen that showed it is already closed, and the dialog with it.
            }
        }
    }
}
