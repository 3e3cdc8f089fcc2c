/*
 * One SMS command to the alarm host. The setters fill it in and return the builder; send() addresses
 * it to the current device's phone and hands it to MainApplication's queue, which sends the queued
 * commands one at a time, in order, and sets status to STATUS_SENT or STATUS_ERROR.
 */
package dradazo.itaffy.me.dradazo.util;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.event.EventMessage;

import android.app.ProgressDialog;
import android.content.Context;

public class CommandBuilder {
    public static final int STATUS_SENT = 1;
    public static final int STATUS_ERROR = 2;

    public String phoneNumbers;
    public String message;
    public String command;
    public String description;
    public int status;
    private Context context;
    private boolean waitResponse;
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

    public void send() {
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
