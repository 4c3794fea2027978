/*
 * Drives BrinetraApplication and BrinetraUtils one area per test under Robolectric, with an
 * AboutActivity as the context for dialogs, intents and system services. The alert test records
 * each dialog result through one shared delegate into a list and checks the whole sequence at the
 * end, so the order of the clicks matters. File, zip, log and storage tests work under the
 * application's private and storage directories. StatFs figures come from ShadowStatFs
 * registrations, where each available block counts as 4096 bytes, as the expected totals show.
 */
package gr.brinetra.flexhibition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import gr.brinetra.flexhibition.Utilities.AlertDialogDelegate;
import gr.brinetra.flexhibition.Utilities.BrinetraApplication;
import gr.brinetra.flexhibition.Utilities.BrinetraUtils;

/** BrinetraApplication's alerts, error log, app info and storage, and BrinetraUtils by purpose. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * JUnit makes a fresh instance for each test method, so each test gets its own set-up
     * AboutActivity as the Context for dialogs, intents and system services.
     */
    private final Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    /**
     * Each dialog result lands here as "tag positive neutral input", in the order the buttons were
     * clicked.
     */
    private final ArrayList<String> answers = new ArrayList<>();
    private final AlertDialogDelegate delegate = new AlertDialogDelegate() {
        @Override public void alertDialogFinished(DialogInterface dialog, int tag, Boolean positive, Boolean neutral, String input) {
            answers.add(tag + " " + positive + " " + neutral + " " + input);
        }
    };

    /**
     * Idling the main looper after the click lets anything the click queued on the main thread,
     * such as the delegate call, run before the caller asserts.
     */
    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertsReportButtonTagAndInput() {
        // With input on and no checkbox prefix, the dialog's view is an EditText, and the delegate
        // receives the field's text at click time, so the result is "7 true false typed".
        BrinetraApplication.showAlertBox(activity, "Name?", "Title", "Yes", "No", "Later", true, "start", delegate, 7);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(alert).getTitle().toString());
        ((EditText) shadowOf(alert).getView()).setText("typed");
        click(AlertDialog.BUTTON_POSITIVE);

        BrinetraApplication.showAlertBox(activity, "Sure?", "Title", "Yes", "No", "Later", true, "checkbox://Remember me", delegate, 8);
        CheckBox box = (CheckBox) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Remember me", box.getText().toString());
        box.setChecked(true);
        click(AlertDialog.BUTTON_NEUTRAL);

        // In the resource-id overload, a title id of 0 leaves the title empty and the third id
        // becomes the positive button's text, "About". With no input view, the delegate gets null
        // as the input.
        BrinetraApplication.showAlertBox(activity, R.string.warning, 0, R.string.title_about, delegate, 9);
        assertTrue(TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals("About", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);

        // With input off and a null neutral label, the negative button reports false for both
        // flags and a null input.
        BrinetraApplication.showAlertBox(activity, "Again?", "Title", "Yes", "No", null, false, null, delegate, 10);
        click(AlertDialog.BUTTON_NEGATIVE);

        assertEquals(Arrays.asList("7 true false typed", "8 false true true", "9 true false null", "10 false false null"), answers);
    }

    /**
     * This is the report file that logException and the uncaught handler write: log/error.log
     * under the storage directory.
     */
    private static String errorLog() {
        return BrinetraUtils.readFromFile(new File(BrinetraApplication.getStorageDirFile(), "log/error.log"));
    }

    @Test
    public void logExceptionWritesTheReportWithItsCause() {
        // The report must hold a header with the package and version, the exception line, and a
        // Cause section set off by a dashed banner and a blank line. It must also hold the stack
        // frames indented by four spaces, here including this test method's own frame.
        BrinetraApplication.logException(new IllegalStateException("outer", new IOException("inner")));

        String log = errorLog();
        assertTrue(log.contains("| gr.brinetra.flexhibition version 1.0"));
        assertTrue(log.contains("java.lang.IllegalStateException: outer"));
        assertTrue(log.contains("--------- Cause ---------\n\njava.io.IOException: inner"));
        assertTrue(log.contains("\n    gr.brinetra.flexhibition.PartsTest.logExceptionWritesTheReportWithItsCause("));
    }

    @Test
    public void uncaughtExceptionIsReportedAndEndsTheProcess() {
        // The handler is read from the application's private field. catchExit installs a
        // SecurityManager whose checkExit throws, so System.exit comes back as its status, 2,
        // instead of ending the test JVM.
        Thread.UncaughtExceptionHandler handler = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "_unCaughtExceptionHandler");

        Integer status = TestSupport.catchExit(() -> handler.uncaughtException(Thread.currentThread(), new RuntimeException("crash")));

        assertEquals(Integer.valueOf(2), status);
        // The crash is already in the log when the exit is intercepted, so writing the report
        // comes before the exit call.
        assertTrue(errorLog().contains("java.lang.RuntimeException: crash"));
    }

    @Test
    public void appInfoAndStorage() {
        assertEquals("1.0", BrinetraApplication.getVersionInfo());
        // getResourceId drops the extension before looking up the name, so "keep_screen_on.png"
        // finds the drawable. An unknown name gives 0.
        assertEquals(R.drawable.keep_screen_on, BrinetraApplication.getResourceId("keep_screen_on.png", "drawable"));
        assertEquals(0, BrinetraApplication.getResourceId("nothing", "drawable"));
        assertEquals(new File(BrinetraApplication.getCacheDirFile(), "Private").getAbsolutePath(), BrinetraApplication.getPrivateDirPath());

        // This registers 100 total, 50 free and 40 available blocks, and only the available count
        // shows up: 40 × 4096 = 163840 bytes.
        ShadowStatFs.registerStats(BrinetraApplication.getStorageDirFile(), 100, 50, 40);
        long available = BrinetraApplication.getBytesAvailableOnStorageDir();
        assertEquals(40L * 4096, available);
        // The check passes while the request is below the available bytes and fails at equality.
        // The failure shows an alert with the free space: 163840 / 1024 = 160.0kB.
        assertTrue(BrinetraApplication.checkIfThereIsEnoughDiskSpace(available - 1, true, activity));
        assertFalse(BrinetraApplication.checkIfThereIsEnoughDiskSpace(available, true, activity));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Free space is 160.0kB"));
    }

    @Test
    public void bytesAndStrings() {
        // The bytes at indexes 1 and 2 of the source are returned.
        assertArrayEquals(new byte[] {2, 3}, BrinetraUtils.subArrayWithRange(new byte[] {1, 2, 3, 4}, 1, 2));
        // A string of only whitespace counts as empty, while spaces around a letter do not.
        assertFalse(BrinetraUtils.stringIsNotEmpty("  "));
        assertTrue(BrinetraUtils.stringIsNotEmpty(" a "));
        // Two nulls compare equal, but null never equals the empty string.
        assertTrue(BrinetraUtils.stringsAreEqual(null, null));
        assertFalse(BrinetraUtils.stringsAreEqual(null, ""));
        // Greek text survives the trip to bytes and back, so both directions use the same
        // multibyte charset.
        assertEquals("Χαρακτηριστικά", BrinetraUtils.bytesToString(BrinetraUtils.stringToBytes("Χαρακτηριστικά")));
        // Units step at 1024: 1023 stays in bytes, 1536 / 1024 gives 1.5kB, and 3221225472 = 3 ×
        // 1024³ gives 3.0GB. Each result carries one decimal.
        assertEquals("1023B", BrinetraUtils.humanReadableBytes(1023));
        assertEquals("1.5kB", BrinetraUtils.humanReadableBytes(1536));
        assertEquals("2.0MB", BrinetraUtils.humanReadableBytes(2L * 1024 * 1024));
        assertEquals("3.0GB", BrinetraUtils.humanReadableBytes(3221225472L));
    }

    @Test
    public void filesAndFolders() throws Exception {
        File dir = new File(BrinetraApplication.getPrivateDirFile(), "files");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        // writeToFile returns null on success and a non-null result when the write fails, as with
        // the path under missing folders below.
        assertNull(BrinetraUtils.writeToFile(new File(dir, "a.txt"), "Ελλάδα"));
        assertNull(BrinetraUtils.writeToFile(new File(sub, "b.txt").getPath(), "b"));
        assertEquals("Ελλάδα", BrinetraUtils.readFromFile(new File(dir, "a.txt")));
        assertEquals("Ελλάδα", BrinetraUtils.readFileToString(new File(dir, "a.txt").getPath()));
        // The six Greek letters take two bytes each in UTF-8, so the raw file is 12 bytes.
        assertEquals(12, BrinetraUtils.readFileToBytes(new File(dir, "a.txt").getPath()).length);
        // A missing file reads as null rather than throwing.
        assertNull(BrinetraUtils.readFileToBytes(new File(dir, "none")));
        assertNotNull(BrinetraUtils.writeToFile(new File(dir, "no/such/dir"), "x"));
        // Assets are read by name, and a missing asset gives null.
        assertTrue(BrinetraUtils.readFromAssets("productinfo.html").contains("%SHORT-DESCRIPTION%"));
        assertNull(BrinetraUtils.readFromAssets("none.html"));
        // The extension is the part after the last dot. A name with no dot gives "dir", and null
        // gives "err".
        assertEquals("gz", BrinetraUtils.getExtension("archive.tar.gz"));
        assertEquals("dir", BrinetraUtils.getExtension("README"));
        assertEquals("err", BrinetraUtils.getExtension(null));

        // Deleting all files empties folders at every depth but keeps the folders themselves, so
        // sub stays without b.txt. removeDirectory then deletes the folder.
        BrinetraUtils.deleteAllFilesInDirectory(dir.getPath());
        assertArrayEquals(new String[] {"sub"}, dir.list());
        assertEquals(0, sub.list().length);
        BrinetraUtils.removeDirectory(sub.getPath());
        assertFalse(sub.exists());
    }

    @Test
    public void zipListUnzipAndReadOneEntry() throws Exception {
        File zip = new File(BrinetraApplication.getPrivateDirFile(), "test.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The archive holds a plain file, a folder entry, a nested file and an entry whose
            // name climbs out of the target with "..".
            for (String name : new String[] {"a.txt", "data/", "data/b.json", "../outside.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Folder entries end in "/" and get no bytes.
                if (!name.endsWith("/")) {
                    out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        File target = new File(BrinetraApplication.getPrivateDirFile(), "target");
        target.mkdirs();

        // Names are listed as stored, in archive order, including the ".." entry.
        assertArrayEquals(new String[] {"a.txt", "data/", "data/b.json", "../outside.txt"}, BrinetraUtils.listFilesInZip(zip));
        BrinetraUtils.unzipFileToDirectory(zip, target);

        assertEquals("content of a.txt", BrinetraUtils.readFromFile(new File(target, "a.txt")));
        assertEquals("content of data/b.json", BrinetraUtils.readFromFile(new File(target, "data/b.json")));
        // The ".." entry must not be written into the target's parent folder.
        assertFalse(new File(BrinetraApplication.getPrivateDirFile(), "outside.txt").exists());
        // Entries match by full path, so "b.json" alone gives null, and so does a zip that is not
        // among the assets.
        assertEquals("content of data/b.json", BrinetraUtils.unzipFileToString(zip, "data/b.json"));
        assertNull(BrinetraUtils.unzipFileToString(zip, "b.json"));
        assertNull(BrinetraUtils.unzipAssetsFileToString("none.zip", "a.txt"));
    }

    @Test
    public void dates() {
        // The month argument is zero-based, as in Calendar: 2 prints as 03.
        Date date = BrinetraUtils.getDate(2021, 2, 7, 14, 5, 9);
        assertEquals("07/03/2021 14:05:09.000", BrinetraUtils.dateString(date, "dd/MM/yyyy HH:mm:ss.SSS"));
        // The three-argument getDate gives midnight, which is what parseDate returns for a
        // date-only pattern. Text that does not fit the pattern gives null.
        assertEquals(BrinetraUtils.getDate(2021, 2, 7), BrinetraUtils.parseDate("2021-03-07", "yyyy-MM-dd"));
        assertNull(BrinetraUtils.parseDate("March", "yyyy-MM-dd"));
        // A null date formats as the empty string.
        assertEquals("", BrinetraUtils.dateString(null, "yyyy"));
        // Adding 90 seconds to 14:05:09 gives 14:06:39. Adding 1.9 gives 14:05:10, so the fraction
        // is not rounded up to a whole second.
        assertEquals("14:06:39", BrinetraUtils.dateString(BrinetraUtils.dateAddSeconds(date, 90), "HH:mm:ss"));
        assertEquals("14:05:10", BrinetraUtils.dateString(BrinetraUtils.dateAddSeconds(date, 1.9), "HH:mm:ss"));
        // The two day-number conversions invert each other: 25568.5 maps to 86400000 ms and back.
        assertEquals(86400000L, BrinetraUtils.doubleToDate(25568.5).getTime());
        assertEquals(25568.5, BrinetraUtils.DateToDouble(new Date(86400000L)), 1e-9);
        // 3725 s is 1 h 2 min 5 s. Hours wrap at 24, so 90000 s (25 h) prints 01:00:00, and -60
        // wraps back to 23:59:00.
        assertEquals("01:02:05", BrinetraUtils.timeIntervalString(3725));
        assertEquals("01:00:00", BrinetraUtils.timeIntervalString(90000.0));
        assertEquals("23:59:00", BrinetraUtils.timeIntervalString(-60));
    }

    @Test
    public void lenientParsing() {
        // The parsers return their default instead of throwing: the leading space in " 5" and a
        // value beyond the long range both fall back.
        assertEquals(Integer.valueOf(12), BrinetraUtils.parseInteger("12", 7));
        assertEquals(Integer.valueOf(7), BrinetraUtils.parseInteger(" 5", 7));
        assertEquals(Long.valueOf(-1), BrinetraUtils.parseLong("99999999999999999999", -1L));
        // Any non-zero integer, negatives included, is true, and only 0 is false.
        assertFalse(BrinetraUtils.parseBooleanFromInteger("0", true));
        assertTrue(BrinetraUtils.parseBooleanFromInteger("2", false));
        assertTrue(BrinetraUtils.parseBooleanFromInteger("-3", true));
        // The match is case-sensitive, so "YES" is not "yes". Empty text gives the default.
        assertFalse(BrinetraUtils.parseBooleanFromString("YES", "yes", true));
        assertTrue(BrinetraUtils.parseBooleanFromString("", "yes", true));
        // A comma is read as the decimal separator, so "3,5" is 3.5. A string holding both a comma
        // and a dot fails and gives the default.
        assertEquals(3.5, BrinetraUtils.parseDouble("3,5", 0.0), 0);
        assertEquals(-1.0, BrinetraUtils.parseDouble("1,234.5", -1.0), 0);
    }

    @Test
    public void coordinatesAndTags() {
        // The array is sign, degrees, minutes and seconds. 0.7625 × 60 = 45.75 gives 45 minutes,
        // and 0.75 × 60 = 45 gives 45 seconds. The negative input gives a sign of -1.
        assertArrayEquals(new double[] {-1, 23, 45, 45}, BrinetraUtils.decimalCoor2DegreesArray(-23.7625), 1e-6);
        assertEquals("23 45' 45.0\"", BrinetraUtils.decimalCoor2Degrees(23.7625));
        // A value above the maximum of 10 is clamped to it. A tag that is not an Integer, such as
        // the string "15", gives the default 3. With the minimum 10 above the maximum 0 there is
        // no clamping, and 15 comes back.
        assertEquals(10, BrinetraUtils.getIntTag(15, 3, 0, 10));
        assertEquals(3, BrinetraUtils.getIntTag("15", 3, 0, 10));
        assertEquals(15, BrinetraUtils.getIntTag(15, 3, 10, 0));
    }

    @Test
    public void emailIntents() throws Exception {
        File attachment = new File(BrinetraApplication.getPrivateDirFile(), "report.txt");
        BrinetraUtils.writeToFile(attachment, "report");
        // The second attachment path does not exist.
        ArrayList<String> files = new ArrayList<>(Arrays.asList(attachment.getPath(), "/no/such/file"));

        // The mail intent sits inside the started chooser as EXTRA_INTENT. The missing file is
        // dropped, so only the existing attachment is in the stream list.
        assertTrue(BrinetraUtils.sendEmailWithMultipleAttachments(activity, new String[] {"a@b.gr"}, null, null, "Subject", "Text", files));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(attachment)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        BrinetraUtils.sendEmail(activity, new String[] {"a@b.gr"}, "Subject", "Text");
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(BrinetraUtils.isValidEmail("info@brinetra.gr"));
        assertFalse(BrinetraUtils.isValidEmail("info@"));
    }

    @Test
    public void deviceState() {
        // Robolectric's default active network is mobile. Once a connected Wi-Fi network is
        // registered, isOnline reports WiFi.
        assertEquals(BrinetraUtils.ConnectivityStatus.Mobile, BrinetraUtils.isOnline());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(BrinetraUtils.ConnectivityStatus.WiFi, BrinetraUtils.isOnline());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), BrinetraUtils.getProcessName());
        assertTrue(BrinetraUtils.getTotalRAMSize() > 0);
        // An unknown memory entry name gives -1.
        assertEquals(-1, BrinetraUtils.getMemoryInfo("NoSuchEntry"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 5000000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Free RAM is read from the ActivityManager memory info, which is set here to 5000000.
        assertEquals(5000000, BrinetraUtils.getFreeRAMSize());

        // updateAlwaysOn reads the static shouldAlwaysBeOn and sets or clears FLAG_KEEP_SCREEN_ON
        // on the activity's window to match.
        BrinetraApplication.shouldAlwaysBeOn = true;
        BrinetraUtils.updateAlwaysOn(activity);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        BrinetraApplication.shouldAlwaysBeOn = false;
        BrinetraUtils.updateAlwaysOn(activity);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void downloadsAndFreeBytes() {
        BrinetraUtils.startDownloadFile("https://demo-shop.example/catalogue.pdf", "catalogue.pdf");
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Starting a download enqueues exactly one request with the DownloadManager.
        assertEquals(1, shadowOf(manager).getRequestCount());

        ShadowStatFs.registerStats("/data/test", 10, 5, 3);
        // Three available blocks × 4096 gives 12288 bytes for any registered path.
        assertEquals(3L * 4096, BrinetraUtils.getBytesAvailable("/data/test"));
    }
}
