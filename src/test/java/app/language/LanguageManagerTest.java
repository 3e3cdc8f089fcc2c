/*
 * Runs LanguageManager under Robolectric against a stub LanguageServer: setUp clears the static
 * language maps, points languagesUrl at the stub and gives the manager an HTTP client with no
 * retries. Each test starts a load, then pumps the main looper until a picker or error dialog
 * appears and acts on it. onEvent counts EVENT_FINISHED posts on the default EventBus, which the
 * tests use to see that a load, good or failed, let its caller go on.
 */
package app.language;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import java.nio.charset.StandardCharsets;

import org.iq80.snappy.Snappy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.langserver.LanguageServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguageManagerTest {
    private LanguageServer server;
    private LanguageManager manager;
    /**
     * EVENT_FINISHED posts seen so far; JUnit makes a fresh instance per test, so each test starts
     * at 0.
     */
    private int finished;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DatabaseHelper(activity);
        // The maps are static, so without this a map loaded by an earlier test would carry over
        // into this one.
        LanguageManager.currentLangMap = null;
        LanguageManager.defaultLangMap = null;
        server = LanguageServer.start();
        LanguageManager.languagesUrl = server.languagesUrl();
        manager = LanguageManager.getInstance(activity, AppConstants.APP_KEY, AppConstants.APP_SECRET);
        // No retries and a 2000 ms timeout make a request to a stopped server fail well within
        // awaitDialog's wait.
        manager.httpClient = new AsyncHttpClient();
        manager.httpClient.setMaxRetriesAndTimeout(0, 2000);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    public void onEvent(EventMessage event) {
        if (event.name.equals(LanguageManager.EVENT_FINISHED)) {
            finished++;
        }
    }

    // Runs the main looper, where loopj posts its callbacks, until a dialog shows.
    private AlertDialog awaitDialog() throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds; the sleep gives loopj's background request
        // time to post its callback before the next idle.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void loadsFromServerAndTranslatesInTheChosenLanguage() throws Exception {
        manager.loadLanguages(false, true);
        // Picks the third entry of the language picker, which the next assert checks is French.
        shadowOf(awaitDialog()).clickOnItem(2);

        assertEquals("French", DatabaseHelper.getString(LanguageManager.langKeyPref));
        assertEquals("Oui", LanguageUtil.translate("Yes"));
        assertEquals("Last opened", LanguageUtil.translate("LastOpen"));
        // A key missing from the loaded map comes back unchanged.
        assertEquals("Not translated", LanguageUtil.translate("Not translated"));

        // Later starts read the stored download, not the bundled files.
        LanguageManager.currentLangMap = null;
        manager.loadLocalFallback();
        assertEquals("Oui", LanguageUtil.translate("Yes"));
    }

    // The load error, and its Go on, which lets the caller go on.
    private void goOnPastTheLoadError() throws InterruptedException {
        AlertDialog error = awaitDialog();
        assertEquals(LanguageUtil.translate("Loading language files failed. Please make sure you can visit Internet through WiFi or data network."),
                shadowOf(error).getMessage().toString());
        // Taking the count before the click proves the Go on button adds exactly one
        // EVENT_FINISHED.
        int before = finished;
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(before + 1, finished);
        // Forgets the shown dialog so the next awaitDialog waits for a new one instead of
        // returning this one at once.
        ShadowAlertDialog.reset();
    }

    // Without a picker: a language file that can't be had, or that doesn't read, or whose Status is
    // not 1 brings the error; a failed first download is tried again; a good one hides the spinner.
    @Test
    public void languageFileFailuresShowTheErrorAndALaterLoadDownloadsAgain() throws Exception {
        // Starting and then stopping a stub yields a URL where nothing listens, so the language
        // file cannot be had.
        LanguageServer down = LanguageServer.start();
        down.stop();
        manager.cdnPath = down.languagesUrl();
        manager.loadFromCache(false);
        goOnPastTheLoadError();
        // A second load after the failure downloads again and fails the same way, bringing a
        // second error.
        manager.loadFromCache(false);
        goOnPastTheLoadError();

        // This path on the running stub also brings the error, the case of a file that does not
        // read.
        manager.cdnPath = server.languagesUrl() + "/" + AppConstants.APP_KEY;
        manager.loadFromCache(false);
        goOnPastTheLoadError();
        // Feeds a Snappy-compressed JSON body with Status 0 straight to the response handler, with
        // no HTTP request.
        manager.handleResponseBytes(manager.cdnPath, Snappy.compress("{'Status':0}".getBytes(StandardCharsets.UTF_8)), false);
        goOnPastTheLoadError();

        manager.loadLanguages(true, false);
        // The four errors left finished at 4; the loop waits up to about 5 seconds for the forced
        // download to raise it.
        for (int i = 0; i < 500 && finished == 4; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(5, finished);
        assertFalse(manager.progressDialog.isShowing());
    }

    @Test
    public void serverDownLoadsTheBundledFallback() throws Exception {
        // With the stub stopped, the download fails and the error dialog shows; loadLocalFallback
        // then reads the bundled files.
        server.stop();
        manager.loadLanguages(false, false);
        awaitDialog();
        manager.loadLocalFallback();

        // Bundled text answers this key, while Yes maps to itself, not to the French Oui of the
        // download test.
        assertEquals("Tap here to add an accessory", LanguageUtil.translate("Tutorial:add accessory"));
        assertEquals("Yes", LanguageUtil.translate("Yes"));
    }
}
