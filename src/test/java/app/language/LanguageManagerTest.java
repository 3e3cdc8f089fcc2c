package app.language;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.loopj.android.http.AsyncHttpClient;

import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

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

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new DatabaseHelper(activity);
        LanguageManager.currentLangMap = null;
        LanguageManager.defaultLangMap = null;
        server = LanguageServer.start();
        LanguageManager.languagesUrl = server.languagesUrl();
        manager = LanguageManager.getInstance(activity, AppConstants.APP_KEY, AppConstants.APP_SECRET);
        manager.httpClient = new AsyncHttpClient();
        manager.httpClient.setMaxRetriesAndTimeout(0, 2000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Runs the main looper, where loopj posts its callbacks, until a dialog shows.
    private AlertDialog awaitDialog() throws InterruptedException {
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
        shadowOf(awaitDialog()).clickOnItem(2);

        assertEquals("French", DatabaseHelper.getString(LanguageManager.langKeyPref));
        assertEquals("Oui", LanguageUtil.translate("Yes"));
        assertEquals("Last opened", LanguageUtil.translate("LastOpen"));
        assertEquals("Not translated", LanguageUtil.translate("Not translated"));

        // Later starts read the stored download, not the bundled files.
        LanguageManager.currentLangMap = null;
        manager.loadLocalFallback();
        assertEquals("Oui", LanguageUtil.translate("Yes"));
    }

    @Test
    public void serverDownLoadsTheBundledFallback() throws Exception {
        server.stop();
        manager.loadLanguages(false, false);
        awaitDialog();
        manager.loadLocalFallback();

        assertEquals("Tap here to add an accessory", LanguageUtil.translate("Tutorial:add accessory"));
        assertEquals("Yes", LanguageUtil.translate("Yes"));
    }
}
