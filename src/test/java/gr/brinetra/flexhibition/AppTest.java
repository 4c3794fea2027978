/*
 * Drives the real activities under Robolectric to check what a user sees: application setup, the
 * splash hand-off, the main screen's starting state, the back-press exit, the Play Services
 * dialog, the menu, the settings that main reads, and the about text. TestSupport supplies the
 * shared helpers. startMain returns the controller of a set-up MainActivity, waitFor waits for a
 * condition and reports whether it came true, and catchExit reports how an action exited.
 */
package gr.brinetra.flexhibition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import gr.brinetra.flexhibition.Utilities.BrinetraApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launchSetsUpTheApplicationAndSplashOpensMain() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BrinetraApplication);
        assertTrue(new File(BrinetraApplication.getPrivateDirFile(), "").isDirectory());
        // Application start-up must already have created the log folder under the storage
        // directory.
        assertTrue(new File(BrinetraApplication.getStorageDirFile(), "log").isDirectory());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes asynchronously, so the test waits for isFinishing before reading the
        // activity it started.
        assertTrue(TestSupport.waitFor(() -> splash.isFinishing()));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsWelcomeStatusAndKeepOn() throws Exception {
        MainActivity main = TestSupport.startMain().get();

        // The product WebView's last loadDataWithBaseURL call holds the welcome page.
        String page = shadowOf(main.<android.webkit.WebView>findViewById(R.id.WebViewProduct)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Scan a product"));
        assertEquals(main.getString(R.string.status_scan_product), main.<TextView>findViewById(R.id.textViewStatus).getText().toString());
        assertEquals(View.VISIBLE, main.<ImageView>findViewById(R.id.imageViewKeepScreenOn).getVisibility());
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so it is masked out.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void backTwiceClosesTheApp() throws Exception {
        MainActivity main = TestSupport.startMain().get();

        // catchExit gives null when the action does not exit. The first press only shows the
        // toast; the second exits with status 0 and finishes the activity.
        assertEquals(null, TestSupport.catchExit(main::onBackPressed));
        assertEquals(main.getString(R.string.press_back_button_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(Integer.valueOf(0), TestSupport.catchExit(main::onBackPressed));
        assertTrue(main.isFinishing());
    }

    @Test
    public void missingPlayServicesShowsItsDialogAndTheAppGoesOn() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        // The latest dialog reports the missing Play Services, yet main keeps running.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        MainActivity main = TestSupport.startMain().get();

        shadowOf(main).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity removes the intent it returns, so the second read sees only the
        // About intent.
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingChangedOnTheSettingsScreenIsUsedByMain() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.getActionBar().isShowing());
        assertEquals("Settings", settings.getActionBar().getTitle().toString());
        for (String key : new String[] {"pref_key_camera_selection", "pref_key_camera_enableflash", "pref_key_camera_autofocus",
                "pref_key_eshop_domain", "pref_key_eshop_sharedkey"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        CheckBoxPreference keepScreenOn = (CheckBoxPreference) settings.findPreference("pref_key_general_keep_screen_on");
        // The keep-screen-on preference starts checked; unchecking it writes the shared preference
        // that a newly started MainActivity reads.
        assertTrue(keepScreenOn.isChecked());

        keepScreenOn.setChecked(false);

        MainActivity main = TestSupport.startMain().get();
        // With the setting off, the icon is INVISIBLE, so it keeps its space, and the window flag
        // is cleared.
        assertEquals(View.INVISIBLE, main.<ImageView>findViewById(R.id.imageViewKeepScreenOn).getVisibility());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Flexhibition", about.<TextView>findViewById(R.id.textViewAppName).getText().toString());
        assertEquals("Version 1.0", about.<TextView>findViewById(R.id.textViewVersion).getText().toString());
    }
}
