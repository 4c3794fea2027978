/*
 * Runs MainActivity as the manifest starts it against a local product service, checking the
 * scan-to-page flow and the camera lifecycle. setUp points the app at the service and stores the
 * shop's domain and key before each test. TestSupport.startMain grants permissions, adds a back
 * camera and creates the preview surface, and showCode hands the open camera a preview frame drawn
 * with the barcode. Results arrive later, so the tests wait with waitFor, which idles the main
 * looper while polling the status text or the last page loaded into the WebView.
 */
package gr.brinetra.flexhibition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Set;

/** The camera, the scan and the product lookup, through MainActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Before
    public void setUp() throws Exception {
        // The service starts only once per JVM, but the shop settings are written again for every
        // test because one test changes the key.
        TestSupport.startProductService();
        TestSupport.setShop(TestSupport.DOMAIN, TestSupport.KEY);
    }

    private static String status(MainActivity main) {
        return main.<TextView>findViewById(R.id.textViewStatus).getText().toString();
    }

    private static String page(MainActivity main) {
        // This is the HTML last passed to loadDataWithBaseURL, which carries both the welcome page
        // and the product pages.
        return shadowOf(main.<WebView>findViewById(R.id.WebViewProduct)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void scannedCodeShowsItsProductPage() throws Exception {
        MainActivity main = TestSupport.startMain().get();

        TestSupport.showCode(main, TestSupport.SKU);

        // The price, a specification item and the image name come from the service's record for
        // the SKU. No %NAME%-style placeholder may remain, and the (?s) flag lets the pattern span
        // lines.
        assertTrue(TestSupport.waitFor(() -> page(main).contains("Olive Oil Soap 100 g")));
        String page = page(main);
        assertTrue(page.contains("4.90 €") && page.contains("<li>Weight: 100 g</li>") && page.contains("olive-oil-soap.jpg"));
        assertFalse(page.matches("(?s).*%[A-Z-]+%.*"));
        // Once the page has loaded, the status returns to the scan prompt and the progress bar is
        // hidden.
        assertEquals(main.getString(R.string.status_scan_product), status(main));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBarStatus).getVisibility());
    }

    @Test
    public void productWithoutSpecificationsLeavesThatPartOut() throws Exception {
        MainActivity main = TestSupport.startMain().get();

        // This EAN-13's record has no specifications, so the page must leave that section out
        // entirely.
        TestSupport.showCode(main, "4006381333931");

        assertTrue(TestSupport.waitFor(() -> page(main).contains("Text Marker, Yellow")));
        assertFalse(page(main).contains("specifications"));
    }

    @Test
    public void wrongKeyOrUnknownCodeShowsTheServiceMessage() throws Exception {
        // With the wrong key, the service answers with a message naming the domain, which is shown
        // in the status line.
        TestSupport.setShop(TestSupport.DOMAIN, "not-the-key");
        MainActivity main = TestSupport.startMain().get();
        String welcome = page(main);

        TestSupport.showCode(main, TestSupport.SKU);
        assertTrue(TestSupport.waitFor(() -> status(main).equals("Wrong shared key for demo-shop.example")));

        TestSupport.setShop(TestSupport.DOMAIN, TestSupport.KEY);
        // An unknown code is reported as not found, with the code in the message, and the page
        // stays on the welcome content.
        TestSupport.showCode(main, "5201234567900");
        assertTrue(TestSupport.waitFor(() -> status(main).equals("Product not found: 5201234567900")));
        assertEquals(welcome, page(main));
    }

    @Test
    public void productPageLeftAMinuteGivesWayToWelcome() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        String welcome = page(main);
        TestSupport.showCode(main, TestSupport.SKU);
        assertTrue(TestSupport.waitFor(() -> page(main).contains("Olive Oil Soap")));

        // Setting the last-shown time 61 seconds back puts it past one minute, and the activity's
        // periodic check then loads the welcome page again.
        ReflectionHelpers.setField(main, "lastTimeProductWasShown", new Date(System.currentTimeMillis() - 61000));

        assertTrue(TestSupport.waitFor(() -> page(main).equals(welcome)));
    }

    @Test
    public void grantedPermissionsStartThePreview() throws Exception {
        TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Without granted permissions, setup asks for them and opens no camera.
        assertNull(TestSupport.openCamera(main));

        TestSupport.grantPermissions();
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // A zeroed array answers every permission with PERMISSION_GRANTED, whose value is 0.
        int[] granted = new int[permissions.length];
        main.onRequestPermissionsResult(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, permissions, granted);
        // Pausing and resuming make the activity start its camera source again now that access is
        // granted. The preview begins once the surface exists.
        controller.pause().resume();
        TestSupport.createSurface(main);

        assertTrue(shadowOf(TestSupport.openCamera(main)).isPreviewing());
    }

    @Test
    public void deniedPermissionShowsTheWarning() {
        TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[permissions.length];
        // Denying only the first permission is enough to bring up the warning and keep the camera
        // closed.
        answers[0] = PackageManager.PERMISSION_DENIED;

        main.onRequestPermissionsResult(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, permissions, answers);

        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.warning), alert.getTitle().toString());
        assertEquals(main.getString(R.string.you_need_to_grant_permissions), alert.getMessage().toString());
        assertNull(TestSupport.openCamera(main));
    }

    @Test
    public void noCameraShowsTheError() {
        TestSupport.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the Play services dialog comes after it, in onResume
        ShadowAlertDialog alert = shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0));
        // With permissions granted but no camera registered, the first dialog shown reports that
        // no camera was found.
        assertEquals(main.getString(R.string.no_camera_found), alert.getMessage().toString());
        assertEquals(main.getString(R.string.error), alert.getTitle().toString());
    }

    @Test
    public void cameraChoiceFollowsSettings() throws Exception {
        // Settings choose camera id 1 and turn the flash on before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_camera_selection", "1").putBoolean("pref_key_camera_enableflash", true).commit();
        TestSupport.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera camera = Camera.open(1);
        Camera.Parameters parameters = camera.getParameters();
        // Camera 1 is given torch among its flash modes beforehand, so the activity can set the
        // flash to torch. The preview width is expected to be 640.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.release();

        MainActivity main = TestSupport.startMain().get();

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, TestSupport.openCamera(main).getParameters().getFlashMode());
        assertEquals(640, TestSupport.openCamera(main).getParameters().getPreviewSize().width);
    }

    @Test
    public void missingBackCameraFallsBackToTheFirst() {
        TestSupport.grantPermissions();
        // The only camera is front-facing at id 0, so with no back camera the activity opens id 0
        // and starts its preview.
        TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.createSurface(main);

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(TestSupport.openCamera(main)).isPreviewing());
    }

    @Test
    public void pauseStopsResumeRestartsDestroyReleases() throws Exception {
        // The threads that exist before the activity starts are recorded, so the activity's new
        // Timer threads can be told apart from them.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> controller = TestSupport.startMain();
        Camera first = TestSupport.openCamera(controller.get());

        // Pausing releases the camera and leaves none open. Resuming opens a different camera,
        // which previews.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(TestSupport.openCamera(controller.get()));

        controller.resume();
        Camera second = TestSupport.openCamera(controller.get());
        assertNotEquals(first, second);
        assertTrue(shadowOf(second).isPreviewing());

        controller.pause().stop().destroy();
        assertTrue(shadowOf(second).isReleased());
        // Every Timer- thread started since the activity began must end within two seconds after
        // destroy.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                thread.join(2000);
                assertFalse(thread.getName() + " still ticks", thread.isAlive());
            }
        }
    }
}
