/*
 * Runs the main screen, where the camera scans barcodes, each scanned code is looked up through
 * ProductInfo, and the result is shown as HTML in a WebView that goes back to a welcome page after
 * a minute. Detections arrive from the barcode tracker and are gated by scanProcessing. They are
 * then passed to the UI thread and sent to productInfo.request, whose answer returns through
 * modelAPIResult and is rendered by filling placeholders in an asset template. The camera is
 * created only once permissions are granted, and onResume and onPause start and stop the preview.
 * A one-second Timer posts ticks to the UI thread to enforce the product timeout.
 */
package gr.brinetra.flexhibition;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import gr.brinetra.flexhibition.Barcode.BarcodeGraphic;
import gr.brinetra.flexhibition.Barcode.BarcodeGraphicTracker;
import gr.brinetra.flexhibition.Barcode.BarcodeTrackerFactory;
import gr.brinetra.flexhibition.Camera.CameraSource;
import gr.brinetra.flexhibition.Camera.CameraSourcePreview;
import gr.brinetra.flexhibition.Camera.GraphicOverlay;
import gr.brinetra.flexhibition.Models.ModelAPIListener;
import gr.brinetra.flexhibition.Models.ModelAPIResult;
import gr.brinetra.flexhibition.Models.ProductInfo;
import gr.brinetra.flexhibition.Utilities.BrinetraApplication;
import gr.brinetra.flexhibition.Utilities.BrinetraUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements BarcodeGraphicTracker.BarcodeUpdateListener, ModelAPIListener
{
    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private static final String TAG = "MainActivity";
    /**
     * Request code handed to the Play Services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * Compared in OnTimerTick against the seconds elapsed since lastTimeProductWasShown.
     */
    private static final double PRODUCT_SHOW_TIMEOUT = 60;  // seconds
    private final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET};
    /**
     * Collects every required permission not yet granted, so that the request names only those.
     */
    private List<String> mListPermissionsNeeded = new ArrayList<>();
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private CameraSource mCameraSource;
    private TextView textViewStatus;
    private ProgressBar progressBarStatus;

    private Timer timer;
    /**
     * Starts far in the past, so the first back press always counts as more than two seconds after
     * the previous one.
     */
    private Date lastTimeBackWasPressed = new Date(70,1, 1);
    private int consecutiveBackPresses = 0;
    /**
     * True from the moment a barcode is accepted until its lookup result is handled on the UI
     * thread; detections arriving in between are dropped, so only one lookup runs at a time.
     */
    private boolean scanProcessing = false;
    private int webViewContentIndex = 0;  // 0: welcome, 1: product

    private ImageView imageViewKeepScreenOn;
    private WebView webViewProduct;
    ActionBar mActionBar;

    private String welcomeHtml;
    private String productInfoHtmlTemplate;
    private ProductInfo productInfo;
    /**
     * Reset when a product is rendered and on every WebView scroll, so a reader who keeps
     * scrolling postpones the return to the welcome page.
     */
    private Date lastTimeProductWasShown = new Date(70,1, 1);


    private void findViews() {
        mActionBar = getSupportActionBar();
        webViewProduct = findViewById(R.id.WebViewProduct);
        mPreview = findViewById(R.id.cameraSourcePreview);
        mGraphicOverlay = findViewById(R.id.graphicOverlay);
        textViewStatus = findViewById(R.id.textViewStatus);
        progressBarStatus = findViewById(R.id.progressBarStatus);
        imageViewKeepScreenOn = findViewById(R.id.imageViewKeepScreenOn);
    }

    /*
     * Activity methods
     */

    @Override protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Must run before the steps below, which all use the views it looks up.
        findViews();

        /* request camera permissions if needed and
           initialize camera if all permissions granted */
        if (checkAndRequestPermissions()) {
            // When permissions are missing, the check asks for them and returns false; the camera
            // is then created later from onRequestPermissionsResult.
            createCameraSource();
        }

        /* load html strings from assets */
        welcomeHtml = BrinetraUtils.readFromAssets("welcome.html");
        // The template holds %NAME%-style placeholders that showWebViewProductInfo replaces.
        productInfoHtmlTemplate = BrinetraUtils.readFromAssets("productinfo.html");

        /* configure webview and show welcome message */
        webViewProduct.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { }
        });
        webViewProduct.getSettings().setJavaScriptEnabled(true);
        // setOnScrollChangeListener exists only from API 23; on older devices scrolling does not
        // extend the product timeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webViewProduct.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                    lastTimeProductWasShown = new Date();
                }
            });
        }
        showWebViewWelcome();

        /* setup productInfo (model) */
        productInfo = new ProductInfo();
        // Lookup results come back through modelAPIResult on this activity.
        productInfo.setListener(this);

        /* start a timer */
        timer = new Timer();
        // First tick runs immediately, then every 1000 ms on the Timer's own thread, which is why
        // TimerHanlder posts each tick to the UI thread.
        timer.schedule(new TimerHanlder(), 0, 1000);

        setStatus(R.string.status_scan_product);
    }

    /**
     * Exits only on a second press within two seconds of the previous one; for example, presses at
     * t=0 s and t=1.5 s give an interval of 1.5, so the app closes, while a gap of 3 s only shows
     * the toast again.
     */
    @Override public void onBackPressed()
    {
        Date now = new Date();

        /* calculate time interval between consecutive back presses */
        double interval = (double) (now.getTime() - lastTimeBackWasPressed.getTime()) / 1000;

        if (interval > 2) {  // user took more than 2 seconds in-between back presses
            consecutiveBackPresses = 0;
            // inform user they must press the back button again to exit the application
            Toast.makeText(this, String.format(getString(R.string.press_back_button_again_to_exit)), Toast.LENGTH_SHORT).show();
        } else {
            // Any press reaching this branch raises the count to at least 1, so it always exits.
            consecutiveBackPresses++;

            if (consecutiveBackPresses > 0) {
                // exit application
                closeApplication();
                super.onBackPressed();
            }
        }

        lastTimeBackWasPressed = now;
    }

    public void closeApplication()
    {
        finishAffinity();
        // After finishAffinity finishes this task's activities, the process itself is terminated.
        System.exit(0);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Settings and About each open their own activity; any other item falls through to the default
     * handling.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Permission methods
     */

    private boolean checkAndRequestPermissions()
    {
        // Check which permissions are needed
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mListPermissionsNeeded.add(permission);
            }
        }

        if (!mListPermissionsNeeded.isEmpty()) {  // Ask for non-granted permissions
            ActivityCompat.requestPermissions(this, mListPermissionsNeeded.toArray(new String[mListPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        // Else: Permissions are already granted
        return true;
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // An empty result (the request was interrupted) does nothing, so the camera stays
                // uncreated.
                if (grantResults.length > 0) {
                    boolean allPermissionsGranted = true;

                    // A single denied permission is enough to skip camera creation and show the
                    // warning.
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            allPermissionsGranted = false;
                        }
                    }

                    if (allPermissionsGranted) {
                        // permission granted; compose camera source
                        createCameraSource();
                    } else {
                        // permissions denied; display a warning to the user
                        BrinetraApplication.showAlertBox(this, R.string.you_need_to_grant_permissions, R.string.warning);
                    }
                }
            }
        }
    }

    /*
     * Life Cycle Methods
     */

    @Override public void onResume()
    {
        // startCameraSource does nothing while mCameraSource is null, which is the case while
        // permissions are pending or when no camera was found.
        super.onResume();

        /* start scanning */
        startCameraSource();

        /* modify the "keep screen on" indicator, in accordance with preferences */
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BrinetraApplication.getAppContext());
        // Defaults to keeping the screen on; it is read on every resume, so a change made in
        // SettingsActivity applies on return.
        boolean prefKeepScreenOn = sharedPref.getBoolean(getString(R.string.pref_key_general_keep_screen_on), true);

        if (prefKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            imageViewKeepScreenOn.setVisibility(View.VISIBLE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            imageViewKeepScreenOn.setVisibility(View.INVISIBLE);
        }
    }

    @Override public void onPause()
    {
        super.onPause();

        // Stops the camera while the activity is not in front; onResume starts it again with the
        // same camera source.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    @Override public void onDestroy()
    {
        super.onDestroy();

        // Stops further ticks from being posted to this activity once it is gone.
        timer.cancel();

        if (mPreview != null) {
            mPreview.release();
        }
    }

    /*
     * Camera Source Preview
     */

    private void startCameraSource() throws SecurityException
    {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BrinetraApplication.getAppContext());
        // The error dialog is shown, but the method continues and still tries to start the
        // preview.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // The source is released and dropped; since it is rebuilt only in onCreate or
                // after a permission grant, the preview stays off until then.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Builds the barcode detector and camera source from the available cameras and the camera
     * preferences; does nothing but alert when no front or back camera exists.
     */
    private void createCameraSource()
    {
        // Find the default back-facing and front-facing cameras (facing)
        ArrayList<Integer> cameraFacings = new ArrayList<>();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int c = 0; c < numberOfCameras; c++) {
            Camera.getCameraInfo(c, cameraInfo);

            // Only front- and back-facing cameras are counted; each one adds its facing value to
            // the list.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraFacings.add(cameraInfo.facing);
            }
        }

        if (0 == cameraFacings.size()) {
            BrinetraApplication.showAlertBox(this, R.string.no_camera_found, R.string.error);
            return;
        }

        boolean autoFocus = false;
        boolean useFlash = false;
        int cameraSelection = Camera.CameraInfo.CAMERA_FACING_BACK;

        // Load preferences to determine the camera to use
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BrinetraApplication.getAppContext());
        // The value "0" selects the back camera, and any other value selects the front camera.
        String prefCameraSelection = sharedPref.getString(getString(R.string.pref_key_camera_selection), "0");
        boolean prefEnableFlash = sharedPref.getBoolean(getString(R.string.pref_key_camera_enableflash), false);
        boolean prefAutoFocus = sharedPref.getBoolean(getString(R.string.pref_key_camera_autofocus), true);

        if (!prefCameraSelection.equals("0")) {
            cameraSelection = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        if (prefEnableFlash) {
            useFlash = true;
        }

        if (prefAutoFocus) {
            autoFocus = true;
        }

        // Falls back to the first facing found, e.g. a device with only a front camera and the
        // preference "0" gets the front camera.
        if (!cameraFacings.contains(cameraSelection)) {  // front cam does not exist
            cameraSelection = cameraFacings.get(0);
        }

        Context context = BrinetraApplication.getAppContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen. The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this, this);
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        // Check for low storage.  If there is low storage, the native library will not be
        // downloaded, so detection will not become operational.
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky storage-low broadcast,
            // so a non-null result means storage is low right now.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Low Storage on device!!!", Toast.LENGTH_LONG).show();
            }
        }

        // Creates the camera.  A high preview resolution lets the barcode detector
        // detect small barcodes at long distances.
        CameraSource.Builder builder = new CameraSource.Builder(context, barcodeDetector).setFacing(cameraSelection).setRequestedPreviewSize(1600, 1024).setRequestedFps(15.0f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A null focus mode leaves the camera's default focus when autofocus is turned off.
            builder = builder.setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // Torch mode keeps the flash lit continuously while the preview runs; null leaves the
        // flash untouched.
        mCameraSource = builder.setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null).build();
    }

    /*
     * Barcode detection - reading and parsing
     */

    @Override public void onBarcodeDetected(final Barcode barcode)
    {
        // Runs on the detector's thread; the flag is cleared only in onProductInfoReceived.
        if (scanProcessing) {
            return;
        }
        scanProcessing = true;

        // The value is copied out before posting, so the UI-thread runnable needs only the string.
        final String barcodeValue = barcode.displayValue;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBarcodeDetectedInMainThread(barcodeValue);
            }
        });
    }

    private void onBarcodeDetectedInMainThread(String barcodeValue)
    {
        progressBarStatus.setVisibility(View.VISIBLE);
        setStatus(R.string.status_retrieving_product_info);

        /* query model */
        productInfo.request(barcodeValue);
    }

    @Override public void modelAPIResult(final Object source, final ModelAPIResult apiResult)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onProductInfoReceived(apiResult);
            }
        });
    }

    private void onProductInfoReceived(ModelAPIResult result)
    {
        // Cleared before the success check, so a failed lookup also lets the next scan through.
        scanProcessing = false;
        progressBarStatus.setVisibility(View.INVISIBLE);

        if (!result.success) {
            setStatus(result.errorMessage);
            return;
        }

        showWebViewProductInfo();
        setStatus(R.string.status_scan_product);
    }

    /*
     * Other Methods
     */

    private void setStatus(int rid) { textViewStatus.setText(rid); }
    private void setStatus(String message) { textViewStatus.setText(message); }

    private void showWebViewWelcome()
    {
        // The asset base URL lets relative references in the HTML load other files from the assets
        // folder.
        webViewProduct.loadDataWithBaseURL("file:///android_asset/", welcomeHtml, "text/html", "utf-8", null);
        webViewContentIndex = 0;
    }

    private void showWebViewProductInfo()
    {
        String specificationsHtml;

        // Name, brand, price and image URL are HTML-encoded before insertion, while the
        // descriptions, specifications and about-brand text are inserted as markup; the
        // specifications heading is left out entirely when there are none.
        if (productInfo.Specifications != null) {
            specificationsHtml = "<h4>Χαρακτηριστικά</h4>\n<div class=\"specifications\">" + productInfo.Specifications + "</div>";
        } else {
            specificationsHtml = "";
        }

        /* format productinfo html template */
        String html = productInfoHtmlTemplate
                .replace("%NAME%", TextUtils.htmlEncode(productInfo.Name))
                .replace("%BRAND%", TextUtils.htmlEncode(productInfo.Brand))
                .replace("%PRICE%", TextUtils.htmlEncode(productInfo.Price))
                .replace("%IMAGE-SRC%", TextUtils.htmlEncode(productInfo.ImageURL))
                .replace("%SHORT-DESCRIPTION%", productInfo.ShortDescription)
                .replace("%FULL-DESCRIPTION%", productInfo.FullDescription)
                .replace("%SPECIFICATIONS%", specificationsHtml)
                .replace("%ABOUTBRAND%", productInfo.AboutBrand);

        /* put html in webview */
        webViewProduct.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        // Starts the PRODUCT_SHOW_TIMEOUT countdown checked by OnTimerTick.
        lastTimeProductWasShown = new Date();
        webViewContentIndex = 1;
    }

    private void OnTimerTick()
    {
        // return to the welcome page once a product has been shown long enough
        if (webViewContentIndex == 1) {
            // For example, a product shown at 10:00:00 and a tick at 10:01:00 give 60 s, so the
            // welcome page returns and the index goes back to 0, which stops further checks.
            double interval = (double) (new Date().getTime() - lastTimeProductWasShown.getTime()) / 1000;

            if (interval >= PRODUCT_SHOW_TIMEOUT) {
                showWebViewWelcome();
            }
        }
    }

    /*
     * Timer
     */

    private class TimerHanlder extends TimerTask
    {
        /**
         * Timer callbacks run off the UI thread, so the tick is posted to the UI thread before it
         * touches the WebView.
         */
        @Override public void run()
        {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    OnTimerTick();
                }
            });
        }
    }
}
