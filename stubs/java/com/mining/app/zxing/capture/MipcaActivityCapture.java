/*
 * Stand-in for the camera QR code scanner (com.mining.app.zxing.capture; the camera is a device
 * not had here): the user types the scanned text and taps OK. Presented from a page
 * (KEY_PRESENT_FROM_FRAGMENT), it posts EventMessage("EVENT_SCAN_SUCCESS", itself) and the page
 * reads the result and closes it; otherwise it finishes with the text as its result "result".
 */
package com.mining.app.zxing.capture;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MipcaActivityCapture extends Activity {
    public boolean scanSucceeded;
    public String resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setHint("QR code text");
        Button okBut = new Button(this);
        okBut.setText("OK");
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScanned(input.getText().toString());
            }
        });
        layout.addView(input);
        layout.addView(okBut);
        setContentView(layout);
    }

    private void onScanned(String text) {
        resultText = text;
        scanSucceeded = text.length() > 0;
        if (getIntent().getBooleanExtra("KEY_PRESENT_FROM_FRAGMENT", false)) {
            EventBus.getDefault().post(new EventMessage("EVENT_SCAN_SUCCESS", this));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            closeCapture(true);
        }
    }

    // Closes the scanner, fading out when animated.
    public void closeCapture(boolean isAnimate) {
        finish();
        if (isAnimate) {
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    }
}
