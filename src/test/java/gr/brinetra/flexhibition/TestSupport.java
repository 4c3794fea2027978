package gr.brinetra.flexhibition;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.util.concurrent.Callable;

import gr.brinetra.flexhibition.Camera.CameraSourcePreview;
import productservice.ProductService;

/** What the phone and the user do in the tests: permissions, cameras, surface, frames, exits. */
final class TestSupport {
    static final String DOMAIN = "demo-shop.example";
    static final String KEY = "demo-key-2024";
    static final String SKU = "5201234567894";

    private TestSupport() {
    }

    /** Starts the product service stand-in once for the JVM and points service.base at it. */
    static synchronized void startProductService() throws Exception {
        if (System.getProperty("service.base") == null) {
            System.setProperty("service.base", new ProductService(0, new File("stubs/catalogue.json")).getServiceBase());
        }
    }

    /** Stores the shop's domain and key where the settings screen stores them. */
    static void setShop(String domain, String key) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_eshop_domain), domain)
                .putString(app.getString(R.string.pref_key_eshop_sharedkey), key).commit();
    }

    static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** MainActivity with its permissions granted, one back camera and its preview surface made. */
    static ActivityController<MainActivity> startMain() {
        grantPermissions();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        createSurface(controller.get());
        return controller;
    }

    static void createSurface(MainActivity activity) {
        CameraSourcePreview preview = activity.findViewById(R.id.cameraSourcePreview);
        SurfaceView surfaceView = (SurfaceView) preview.getChildAt(0);
        SurfaceHolder holder = surfaceView.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The camera that the activity's camera source has open, or null. */
    static Camera openCamera(MainActivity activity) {
        Object cameraSource = ReflectionHelpers.getField(activity, "mCameraSource");
        return cameraSource == null ? null : ReflectionHelpers.<Camera>getField(cameraSource, "mCamera");
    }

    /** Shows the code to the activity's camera, as the preview frames of its size. */
    static void showCode(MainActivity activity, String code) throws Exception {
        Camera camera = openCamera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameShowing(code, size.width, size.height));
    }

    /** An NV21 frame of the given size that shows the code as an EAN-13 (13 digits) or a Code 128. */
    static byte[] frameShowing(String code, int width, int height) throws Exception {
        BarcodeFormat format = code.matches("\\d{13}") ? BarcodeFormat.EAN_13 : BarcodeFormat.CODE_128;
        BitMatrix matrix = new MultiFormatWriter().encode(code, format, width - 40, height / 2);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xF0);
        int left = (width - matrix.getWidth()) / 2, top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0x10;
                }
            }
        }
        return frame;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static final class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            this.status = status;
        }
    }

    /** Runs the code and returns the status that it passed to System.exit, or null if none. */
    static Integer catchExit(Runnable code) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {
            }

            @Override public void checkExit(int status) {
                throw new ExitException(status);
            }
        });
        try {
            code.run();
            return null;
        } catch (ExitException e) {
            return e.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
