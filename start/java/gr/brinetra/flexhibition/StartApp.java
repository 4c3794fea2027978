/*
 * Runs the app end to end under Robolectric and prints what the user would see. It starts a local
 * product service from a catalogue file and passes its base address to the app through the
 * service.base system property. It then launches the launcher activity, follows it to
 * MainActivity, grants the requested permissions, shows a code to the camera and polls the screen
 * until the lookup settles. The show method compares the current screen with fields holding what
 * it last printed, so each change prints once.
 */
package gr.brinetra.flexhibition;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.webkit.WebView;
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
import java.util.List;

import productservice.ProductService;

/**
 * The start: runs the app from its launcher entry under Robolectric, the phone, and prints what the
 * user sees. Options (-D): code (shown to the camera), catalogue, domain, key. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * A null toast lets the first toast print, while an empty status or page prints only once it
     * holds text; dialogs counts the shown dialogs already looked at.
     */
    private String status = "", toast = null, page = "";
    private int dialogs = 0;

    @Test
    public void run() throws Exception {
        String code = System.getProperty("code", "5201234567894");
        // Port 0 picks a free port, so the real base address must be read back from the running
        // service.
        ProductService service = new ProductService(0, new File(System.getProperty("catalogue", "stubs/catalogue.json")));
        System.setProperty("service.base", service.getServiceBase());
        TestSupport.setShop(System.getProperty("domain", "demo-shop.example"), System.getProperty("key", "demo-key-2024"));
        TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity class comes from the package's launch intent, so the splash screen need not
        // be named here; setup drives it through create, start and resume.
        ActivityController<?> splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup();
        TestSupport.waitFor(() -> splash.get().isFinishing());
        // The intent the finished splash started is reused, so MainActivity receives the same
        // extras.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        show(main);

        // the user grants the permissions in the system dialog, which pauses the app meanwhile
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        TestSupport.grantPermissions();
        controller.pause();
        // A zero-filled array marks every permission as granted, because
        // PackageManager.PERMISSION_GRANTED is 0.
        main.onRequestPermissionsResult(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, permissions, new int[permissions.length]);
        controller.resume();
        TestSupport.createSurface(main);
        show(main);

        System.out.println("[camera] shows " + code);
        // The page from before the scan is kept so that any new page counts as the product page.
        String welcome = page;
        TestSupport.showCode(main, code);
        // until the product page shows, or the status shows something other than scanning
        TestSupport.waitFor(() -> show(main) && (!page.equals(welcome) || !status.equals(main.getString(R.string.status_scan_product))
                && !status.equals(main.getString(R.string.status_retrieving_product_info))));
        controller.pause().stop().destroy();
        service.stop();
    }

    /** Prints what changed on the screen since the last look; always true. */
    private boolean show(MainActivity main) {
        String nowStatus = main.<TextView>findViewById(R.id.textViewStatus).getText().toString();
        if (!nowStatus.equals(status)) {
            System.out.println("[status] " + (status = nowStatus));
        }
        String nowToast = ShadowToast.getTextOfLatestToast();
        if (nowToast != null && !nowToast.equals(toast)) {
            System.out.println("[toast] " + (toast = nowToast));
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Counting resumes from the last look, so each dialog is visited once; dialogs that are
        // not alerts are counted but not printed.
        for (; dialogs < shown.size(); dialogs++) {
            Dialog dialog = shown.get(dialogs);
            if (dialog instanceof AlertDialog) {
                System.out.println("[alert] " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        String nowPage = shadowOf(main.<WebView>findViewById(R.id.WebViewProduct)).getLastLoadDataWithBaseURL().data;
        if (!nowPage.equals(page)) {
            page = nowPage;
            // Style blocks and tags are removed and whitespace is collapsed, so
            // "<style>p{}</style><p>Tea</p>  <b>2</b>" prints as "Tea 2".
            String text = nowPage.replaceAll("(?s)<style.*?</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            System.out.println("[page] " + text);
        }
        return true;
    }
}
