/*
 * The start command (README): hosts the app in Robolectric as a phone would. MainApplication comes
 * from the manifest, the stub servers run on 127.0.0.1 with the settings pointed at them, the
 * launcher activity starts, and the main looper runs until the splash hands on. Each screen
 * reached is printed with its visible texts, and the version check's dialog when it shows. Not
 * part of the default test run.
 */
package dradazo.itaffy.me.dradazo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.language.LanguageManager;
import dradazo.itaffy.me.dradazo.util.ApiClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.accessoryserver.AccessoryServer;
import stubs.langserver.LanguageServer;
import stubs.versionserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        LanguageServer languageServer = LanguageServer.start();
        LanguageManager.languagesUrl = languageServer.languagesUrl();
        AccessoryServer accessoryServer = AccessoryServer.start();
        ApiClient.baseUrl = accessoryServer.url();
        ApiClient.init(); // the app ran it at start, before the setting pointed here
        VersionServer versionServer = VersionServer.start();
        MainApplication.versionServerUrl = versionServer.url();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = show(launch);
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            show(next);
        }
        // The version check answers some seconds after the texts have loaded.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                System.out.println("== dialog | " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
                break;
            }
        }
        languageServer.stop();
        accessoryServer.stop();
        versionServer.stop();
    }

    private Activity show(Intent intent) throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + texts);
        return activity;
    }

    private void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.append(" | ").append(shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
