/*
 * Application subclass holding process-wide static state: onCreate caches the context, resources,
 * package info and asset manager, creates a Private folder under the cache directory and a log
 * folder under a storage directory chosen by mount state, and fixes the error log path. The static
 * getters hand these out, so they return null until onCreate has run. Crash reports from
 * logException and from the uncaught-exception handler installed in the constructor both end in
 * errorLog, which appends timestamped entries. Every showAlertBox overload funnels into one
 * builder that keeps the open dialog's input view, delegate and tag in static fields, which the
 * button listeners read back.
 */
package gr.brinetra.flexhibition.Utilities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BrinetraApplication extends Application
{

  // ************************************************
  // constants & static variables

  private static final String DOUBLE_LINE_SEP = "\n\n";
  private static final String SINGLE_LINE_SEP = "\n";

  public static final Charset UTF8 = Charset.forName("UTF-8");


  // ************************************************
  // static private variables

  private static BrinetraApplication self;

  /**
   * Set once in onCreate; every static helper below reads these, so none may be called before it.
   */
  private static Context				mApp			     = null;
  private static Resources			mResources		   = null;
  private static Configuration	mConfiguration	 = null;
  private static DisplayMetrics mResDisplayMetrics = null;
  private static String			mPackageName	     = null;
  /**
   * Stays null if the package lookup in onCreate fails.
   */
  public static PackageInfo     packageInfo;

  private static AssetManager mAssetManager = null;

  // mStorageDir is the app's external storage directory when external storage is mounted,
  // otherwise the cache directory. The error log lives beneath it.
  private static File mStorageDir    = null;
  private static File mErrorLogDir   = null;
  public static Boolean shouldAlwaysBeOn = false;
  /**
   * Set to log/error.log under mStorageDir at the end of onCreate; errorLog appends to it.
   */
  private static File mErrorLogFile  = null;

  // mCacheDir is a path inside device's memory (internal storage) which will be deleted by system when
  // app is uninstalled or user clears app cache.
  private static File mCacheDir = null;

  // mPrivateDir is the "Private" sub-directory of mCacheDir.
  private static File mPrivateDir = null;

  // variables needed for managing user interaction while an alert dialog box is shown
  // either text input (STRING) or checkbox (BOOLEAN)
  private static EditText			 mAlertUserText	     = null;
  /**
   * These hold the input view, delegate and tag of the most recent dialog and are read at click
   * time, so a second showAlertBox before the first is answered makes the earlier dialog report
   * the newer tag and input value to the newer delegate.
   */
  private static CheckBox			 mAlertCheckbox	     = null;
  private static AlertDialogDelegate mAlertDelegate		= null;
  private static int 				 mAlertID            = 0;



  // ************************************************
  // static private functions

  public static String getVersionInfo() {
    // Uses mPackageName from onCreate; any exception, including a call before onCreate, leaves
    // this fallback text as the result.
    String result = "error retrieving version info";

    try {
      String packageName = mPackageName;
      PackageManager pM = mApp.getPackageManager();
      PackageInfo packageInfo = pM.getPackageInfo(packageName, 0);
      result = String.format("%s", packageInfo.versionName);
    } catch (Exception nnfe) {
    }
    return result;
  }

  public static String getAppAndVersionInfo() {
    String result = "error retrieving version info";

    try {
      // Produces the package name, the word version, then versionName; only a missing package is
      // caught here, so other exceptions reach the caller.
      String packageName = mApp.getPackageName();
      PackageManager pM = mApp.getPackageManager();
      PackageInfo packageInfo = pM.getPackageInfo(packageName, 0);
      result = packageName + " version " + packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException nnfe) {
    }
    return result;
  }

  /**
   * Each entry is a separator, an app/version line, a day/month/year 24-hour timestamp line,
   * another separator, the text, and a closing separator plus blank lines, all with CRLF endings.
   * Any failure, including a call before onCreate has set the file, is swallowed so logging never
   * throws.
   */
  public static void errorLog(String line) {
    FileWriter f = null;
    try {
      // create the log file if missing
      if (!mErrorLogFile.exists()) {
        mErrorLogFile.createNewFile();
      }

      // append the log
      f = new FileWriter(mErrorLogFile, true);
      f.write("==============================================\r\n");

      Date date = new Date();
      SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      String formatted = dateFormatter.format(date);

      f.write(String.format("| %s\r\n", getAppAndVersionInfo()));
      f.write(String.format("| %s\r\n", formatted));

      f.write("==============================================\r\n");
      f.write(line);
      f.write("\r\n==============================================\r\n\r\n\r\n");
    } catch (Exception e) {
    } finally {
      // Closing in finally releases the writer and flushes what was written even when a write
      // throws midway.
      try { if (f != null) f.close(); } catch (Exception e) {}
    }
  }

  /**
   * Writes the same report layout as the uncaught-exception handler but returns normally, so a
   * caught exception can be recorded and the app continue. Only the first level of getCause is
   * reported; deeper causes are left out.
   */
  public static void logException(Throwable throwable) {
    Throwable e = throwable;
    StackTraceElement[] arr = e.getStackTrace();
    final StringBuffer report = new StringBuffer(e.toString());
    report.append(DOUBLE_LINE_SEP);

    report.append("--------- Stack trace ---------" + DOUBLE_LINE_SEP);

    for (int i = 0; i < arr.length; i++) {
      report.append("    ").append(arr[i].toString()).append(SINGLE_LINE_SEP);
    }

    report.append("-------------------------------" + DOUBLE_LINE_SEP);
    report.append("--------- Cause ---------" + DOUBLE_LINE_SEP);

    // With no cause, the Cause section stays empty between its two headers.
    e = e.getCause();
    if (e != null) {
      report.append(e.toString()).append("\n\n");
      arr = e.getStackTrace();
      for (int i = 0; i < arr.length; i++) {
        report.append("    ").append(arr[i].toString()).append(SINGLE_LINE_SEP);
      }
    }
    report.append("-------------------------------" + DOUBLE_LINE_SEP);
    report.append("--------- Device ---------" + DOUBLE_LINE_SEP);

    report.append("Brand: ").append(Build.BRAND).append(SINGLE_LINE_SEP);
    report.append("Device: ").append(Build.DEVICE).append(SINGLE_LINE_SEP);
    report.append("Model: ").append(Build.MODEL).append(SINGLE_LINE_SEP);
    report.append("Id: ").append(Build.ID).append(SINGLE_LINE_SEP);
    report.append("Product: ").append(Build.PRODUCT).append(SINGLE_LINE_SEP);
    report.append("-------------------------------" + DOUBLE_LINE_SEP);
    report.append("--------- Firmware ---------" + DOUBLE_LINE_SEP);

    report.append("SDK: ").append(Build.VERSION.SDK).append(SINGLE_LINE_SEP);
    report.append("Release: ").append(Build.VERSION.RELEASE).append(SINGLE_LINE_SEP);
    report.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append(SINGLE_LINE_SEP);

    report.append("-------------------------------" + DOUBLE_LINE_SEP);

    errorLog(report.toString());
  }



  /**
   * Field initializers run before this body, so _unCaughtExceptionHandler is already built, and
   * defaultUEH has already captured the earlier handler, when the replacement is installed.
   */
  public BrinetraApplication() {
    // install a handler that writes a crash report to the error log
    Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
  }

  // ************************************************
  // static public functions

  public static Resources resources() {
    return mResources;
  }

  public static DisplayMetrics resourcesDisplayMetrics() {
    return mResDisplayMetrics;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Fields are assigned in dependency order: resources before configuration and display metrics,
    // package name before the package lookup.
    self             = this;
    mApp             = this;
    mResources       = mApp.getResources();
    mConfiguration   = mResources.getConfiguration();
    mResDisplayMetrics = mResources.getDisplayMetrics();
    mPackageName     = mApp.getPackageName();
    try {
      // A failed lookup leaves packageInfo null and startup continues.
      packageInfo      = mApp.getPackageManager().getPackageInfo(mPackageName, 0);
    } catch (Exception e) {
    }

    mAssetManager    = mApp.getAssets();

    // sets caching directory
    mCacheDir = mApp.getCacheDir();

    // Private lives inside the cache directory, so it goes away whenever the cache does.
    mPrivateDir = new File(mCacheDir, "Private");

    // create private directory
    if (!mPrivateDir.exists()) {
      // The mkdirs result is only logged; a failure does not stop startup.
      boolean result = mPrivateDir.mkdirs();
      Log.d("PrivateDir", "OK: " + Boolean.valueOf(result).toString());
    }

    // sets external storage available (if any) or internal storage
    // If external storage is not mounted, storage falls back to the cache directory, which is
    // wiped when the cache is cleared.
    if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
      mStorageDir = getAppExternalStorageDirectory();
    }
    else {
      mStorageDir = mApp.getCacheDir();
    }

    // create storage directory
    if (!mStorageDir.exists()) {
      // As above, the result is only logged, so later writes under mStorageDir can still fail.
      boolean result = mStorageDir.mkdirs();
      Log.d("sbNavi", "OK: " + Boolean.valueOf(result).toString());

    }



    // create directory for error log
    mErrorLogDir = new File(mStorageDir, "log");
    // create log directory
    if (!mErrorLogDir.exists()) {
      boolean result = mErrorLogDir.mkdirs();
      Log.d("sbNavi/log", "OK: " + Boolean.valueOf(result).toString());

    }

    // Only the path is fixed here; errorLog creates the file on its first write.
    mErrorLogFile = new File(mErrorLogDir, "error.log");

  }

  public static File getAppExternalStorageDirectory() {
    // Below API 21, or when no app-specific directory is returned, falls back to an sbNavi folder
    // under the shared external storage root.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      File[] storagePaths = mApp.getExternalFilesDirs(null);
      if (storagePaths ==null || storagePaths.length==0)
        return new File(Environment.getExternalStorageDirectory(), "sbNavi");
      File storagePath = storagePaths[0];// default location
      // With more than one volume, the first emulated entry wins; if none is emulated,
      // storagePaths[0] is returned.
      if (storagePaths.length > 1) {
        // external sd card present
        for (File file : storagePaths) {
          if (Environment.isExternalStorageEmulated(file))
            return file;
        }
      }
      return storagePath;
    } else {
      return new File(Environment.getExternalStorageDirectory(), "sbNavi");
    }
  }


  public static long getBytesAvailableOnStorageDir() {
    return BrinetraUtils.getBytesAvailable(mStorageDir);
  }


  /**
   * Requires strictly more free space than needed: with 500 bytes free and 500 needed the result
   * is false. Only on failure, and only when showWarning is set, a single-button warning shows
   * both sizes formatted by BrinetraUtils.humanReadableBytes.
   */
  public static boolean checkIfThereIsEnoughDiskSpace(long spaceNeeded, boolean showWarning, Context context) {
    boolean result = false;

    long availble = getBytesAvailableOnStorageDir();

    if (availble > spaceNeeded) {
      result = true;
    }
    if (!result && showWarning ) {
      String message = String.format("There is not enough space to download and extract this map. Free space is %s and this map requires at least %s.", BrinetraUtils.humanReadableBytes(availble), BrinetraUtils.humanReadableBytes(spaceNeeded));
      showAlertBox(context, message, "Warning", "OK");
    }

    return result;
  }

  public static Context getAppContext() {
    return mApp;
  }

  public static AssetManager getAssetManager() {
    return mAssetManager;
  }

  public static File getCacheDirFile() {
    return mCacheDir;
  }

  /**
   * The path getters dereference the directory fields, so calling them before onCreate throws
   * NullPointerException.
   */
  public static String getCacheDirPath() {
    return mCacheDir.getAbsolutePath();
  }

  public static File getPrivateDirFile() {
    return mPrivateDir;
  }

  public static String getPrivateDirPath() {
    return mPrivateDir.getAbsolutePath();
  }

  public static File getStorageDirFile() {
    return mStorageDir;
  }

  public static String getStorageDirPath() {
    return mStorageDir.getAbsolutePath();
  }



  /**
   * IDs of 0 or below become null, leaving that part of the dialog unset; no extra buttons, input
   * or delegate are passed on.
   */
  public static void showAlertBox(Context parentContext, int bodyStringID, int titleStringID, int okStringID) {
    String body = bodyStringID > 0 ? getAppContext().getString(bodyStringID) : null;
    String title = titleStringID > 0 ? getAppContext().getString(titleStringID) : null;
    String okBtn = okStringID > 0 ? getAppContext().getString(okStringID) : null;

    showAlertBox(parentContext, body, title, okBtn, null, null, false, null, null, 0);
  }

  /**
   * Same as above but forwards the delegate and tag, so a press of the single button reports back.
   */
  public static void showAlertBox(Context parentContext, int bodyStringID, int titleStringID, int okStringID, AlertDialogDelegate d, int tag) {
    String body = bodyStringID > 0 ? getAppContext().getString(bodyStringID) : null;
    String title = titleStringID > 0 ? getAppContext().getString(titleStringID) : null;
    String okBtn = okStringID > 0 ? getAppContext().getString(okStringID) : null;

    showAlertBox(parentContext, body, title, okBtn, null, null, false, null, d, tag);
  }

  public static void showAlertBox(Context parentContext, int bodyStringID, int titleStringID) {
    // Unlike the overloads above, the IDs go to getString without the > 0 check, so each must name
    // an existing string; the button text is always OK.
    String body = getAppContext().getString(bodyStringID);
    String title = getAppContext().getString(titleStringID);
    String okBtn = "OK";

    showAlertBox(parentContext, body, title, okBtn, null, null, false, null, null, 0);
  }

  public static void showAlertBox(Context parentContext, String message, String title) {
    showAlertBox(parentContext, message, title, "OK", null, null, false, null, null, 0);
  }

  public static void showAlertBox(Context parentContext, String message, String title, String button) {
    showAlertBox(parentContext, message, title, button, null, null, false, null, null, 0);
  }

  public static void showAlertBox(Context parentContext, String message, String title, String button1, String button2, String button3, Boolean hasInput, String inputContent, AlertDialogDelegate d, int tag) {
    // The shared state is reset and replaced before the running check, so even an early return
    // drops the previous dialog's input view and delegate.
    mAlertUserText = null;
    mAlertCheckbox = null;
    mAlertDelegate = d;
    mAlertID = tag;

    if (!activityIsRunning(parentContext)){
      return;
    }

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentContext);
    alertDialogBuilder.setTitle(title)
                      .setMessage(message)
                      .setIcon(android.R.drawable.ic_dialog_alert)
                      .setPositiveButton(button1,
            new DialogInterface.OnClickListener() {
              // The reported string is the edit text, "true" or "false" for a checkbox, or null
              // when there is no input view; this button reports buttonIsPositive true and
              // buttonIsNeutral false.
              public void onClick(DialogInterface dialog, int id) {
                // "Yes"
                if (mAlertDelegate != null){
                  String s=null;
                  if (mAlertUserText != null)
                    s = mAlertUserText.getText().toString();
                  else if (mAlertCheckbox != null) {
                    s = mAlertCheckbox.isChecked() ? "true" : "false";
                  }
                  mAlertDelegate.alertDialogFinished(dialog, mAlertID, true, false, s);
                }
              }
            });

    // A null button2 or button3 leaves that button off the dialog entirely.
    if (button2 != null) {
      alertDialogBuilder.setNegativeButton(button2,
              new DialogInterface.OnClickListener() {
                // Dismisses before calling back and reports both flags false, which marks the
                // negative button.
                public void onClick(DialogInterface dialog, int id) {
                  // "No"
                  dialog.dismiss();
                  if (mAlertDelegate != null) {
                    String s=null;
                    if (mAlertUserText != null)
                      s = mAlertUserText.getText().toString();
                    else if (mAlertCheckbox != null) {
                      s = mAlertCheckbox.isChecked() ? "true" : "false";
                    }
                    mAlertDelegate.alertDialogFinished(dialog, mAlertID, false, false, s);
                  }
                }
              });
    }

    if (button3 != null) {
      alertDialogBuilder.setNeutralButton(button3,
              new DialogInterface.OnClickListener() {
                // Reports buttonIsPositive false and buttonIsNeutral true, which marks the neutral
                // button.
                public void onClick(DialogInterface dialog, int id) {
                  // neutral
                  dialog.dismiss();
                  if (mAlertDelegate != null) {
                    String s=null;
                    if (mAlertUserText != null)
                      s = mAlertUserText.getText().toString();
                    else if (mAlertCheckbox != null) {
                      s = mAlertCheckbox.isChecked() ? "true" : "false";
                    }
                    mAlertDelegate.alertDialogFinished(dialog, mAlertID, false, true, s);
                  }
                }
      });
    }

    if (hasInput){
      if (inputContent != null && inputContent.startsWith("checkbox://")){
        // Input views are created with the application context, not parentContext.
        mAlertCheckbox = new CheckBox(mApp);
        mAlertCheckbox.setText(inputContent.substring(11));
        alertDialogBuilder.setView(mAlertCheckbox);
      }
      else {
        // Any other content, including null, becomes the starting text of an editable field.
        mAlertUserText = new EditText(mApp);
        mAlertUserText.setText(inputContent);
        alertDialogBuilder.setView(mAlertUserText);
      }
    }

    AlertDialog alert = alertDialogBuilder.create();
    alert.show();
  }


  //exception method
  //------------------------------------------
  private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =
      new Thread.UncaughtExceptionHandler() {

        // Builds a report of the exception, its stack, one level of cause, device and firmware
        // fields, in the same layout as logException.
        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
          StackTraceElement[] arr = ex.getStackTrace();
          StringBuffer report = new StringBuffer(ex.toString());
          report.append(DOUBLE_LINE_SEP);

          report.append("--------- Stack trace ---------" + DOUBLE_LINE_SEP);
          for (int i = 0; i < arr.length; i++)
          {
            report.append("    ").append(arr[i].toString()).append(SINGLE_LINE_SEP);
          }
          report.append("-------------------------------" + DOUBLE_LINE_SEP);

          // If the exception was thrown in a background thread inside
          // AsyncTask, then the actual exception can be found with getCause
          report.append("--------- Cause ---------" + DOUBLE_LINE_SEP);
          // Only the direct cause is printed; a longer chain is cut after one level.
          Throwable cause = ex.getCause();
          if (cause != null)
          {
            report.append(cause.toString()).append(DOUBLE_LINE_SEP);
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++)
            {
              report.append("    ").append(arr[i].toString()).append(SINGLE_LINE_SEP);
            }
          }
          report.append(
              "-------------------------------" + DOUBLE_LINE_SEP);

          report.append(
              "--------- Device ---------" + DOUBLE_LINE_SEP);
          report.append("Brand: ").append(Build.BRAND).append(SINGLE_LINE_SEP);
          report.append("Device: ").append(Build.DEVICE).append(SINGLE_LINE_SEP);
          report.append("Model: ").append(Build.MODEL).append(SINGLE_LINE_SEP);
          report.append("Id: ").append(Build.ID).append(SINGLE_LINE_SEP);
          report.append("Product: ").append(Build.PRODUCT).append(SINGLE_LINE_SEP);
          report.append(
              "-------------------------------" + DOUBLE_LINE_SEP);

          report.append(
              "--------- Firmware ---------" + DOUBLE_LINE_SEP);
          report.append("SDK: ").append(Build.VERSION.SDK).append(SINGLE_LINE_SEP);
          report.append("Release: ").append(Build.VERSION.RELEASE).append(SINGLE_LINE_SEP);
          report.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append(SINGLE_LINE_SEP);
          report.append(
              "-------------------------------" + DOUBLE_LINE_SEP);

          // The report goes to Logcat first, then to the error log file.
          Log.e("Report ::", report.toString());
          errorLog(report.toString());
          // Ends the process with status 2 right after writing, so nothing else runs for this
          // exception.
          System.exit(2);
        }
      };

  // the default handler that was installed before this application's own
  private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();


  // Always reports the activity as running.
  public static boolean activityIsRunning(Context context)
  {
    return true;
  }





  // strips anything from the first '.' on before looking up the resource
  public static int getResourceId(String name_, String what) {
    // Example: "icon.png" has its first '.' at index 4, so "icon" is looked up; a name with no '.'
    // is used unchanged.
    int n = name_.indexOf('.');
    String name = n >= 0 ? name_.substring(0, n) : name_;
    try {
      // getIdentifier gives 0 when nothing matches; -1 comes only from an exception, such as a
      // call before onCreate sets mResources.
      return mResources.getIdentifier(name, what, mPackageName);
    } catch (Exception e) {
      e.printStackTrace();
      return -1;
    }
  }


}
