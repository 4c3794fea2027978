/*
 * Static helpers used across the app for byte and string conversion, file and zip input and
 * output, date arithmetic, lenient number parsing, coordinate formatting, email intents, screen
 * and memory queries, downloads and free-space checks. Most methods catch their own exceptions and
 * return null, -1, a caller-supplied default or an error string, so callers must check results
 * rather than expect exceptions. The zip, asset and file overloads funnel into one
 * InputStream-based worker, and text is decoded as UTF-8 throughout. Methods that need a Context
 * or application settings reach them through BrinetraApplication's static members instead of taking
 * parameters.
 */
package gr.brinetra.flexhibition.Utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BrinetraUtils {

    // array copying
    public static byte[] subArrayWithRange(byte[] sourceArray, int offset, int length) {
        // Copies length bytes starting at offset into a new array; System.arraycopy throws if
        // offset + length runs past sourceArray, and a negative length fails when the array is
        // allocated, since nothing here checks the range.
        byte[] subArray = new byte[length];
        System.arraycopy(sourceArray, offset, subArray, 0, length);
        return subArray;
    }

    // string checking
    public static boolean stringIsNotEmpty(String str) {
        // Whitespace-only strings count as empty because the length is measured after trim, so "
        // " gives false and " a " gives true.
        if (str != null)
            return (str.trim().length() > 0);
        return false;
    }
    public static boolean stringsAreEqual(String str1, String str2) {
        // Two nulls compare as equal, while one null against any string, including the empty one,
        // is unequal.
        if (str1 != null && str2 != null)
            return str1.equals(str2);
        return str1 == null && str2 == null;
    }

    // string to byte array conversion
    public static byte[] stringToBytes(String string) {
        // Null in gives null out; the UTF-8 charset name is always supported, so the empty catch
        // is not expected to leave bytes null for a non-null string.
        if (string == null)
            return null;
        byte[] bytes = null;
        try {
            bytes = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
        }
        return bytes;
    }
    public static String bytesToString(byte[] bytes) {
        // Decodes with the same UTF-8 charset used by stringToBytes, so a round trip through both
        // returns the original text.
        String string = null;
        try {
            string = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
        }
        return string;
    }

    // human readable bytes
    static long kb = 1024, mb = kb * 1024, gb = mb * 1024;
    /**
     * Chooses the largest 1024-based unit the value reaches and prints one decimal with Locale.US,
     * so 1536 becomes "1.5kB", 1023 stays "1023B" and 3221225472 becomes "3.0GB".
     */
    public static String humanReadableBytes(long bytes) {
        if (bytes >= gb)
            return String.format(Locale.US, "%.1fGB", ((double) bytes) / ((double) gb));
        else if (bytes >= mb)
            return String.format(Locale.US, "%.1fMB", ((double) bytes) / ((double) mb));
        else if (bytes >= kb)
            return String.format(Locale.US, "%.1fkB", ((double) bytes) / ((double) kb));
        else
            return String.format(Locale.US, "%dB", bytes);
    }
    /**
     * Widens to long so int callers share the same formatting path.
     */
    public static String humanReadableBytes(int bytes) {
        return humanReadableBytes((long) bytes);
    }

    /**
     * Only acts when the path is an existing directory; a plain file at that path is left
     * untouched.
     */
    public static void removeDirectory(String path) {
        File folder = new File(path);
        if (folder.isDirectory())
            folder.delete();
    }

    /**
     * Walks the tree depth first and deletes every regular file, but the directory itself and any
     * subdirectories are kept, only emptied.
     */
    public static void deleteAllFilesInDirectory(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            String[] files = file.list();
            for (int i=0; i<files.length; i++) {
                File f = new File(file, files[i]);
                if (f.isDirectory())
                    deleteAllFilesInDirectory(f.getAbsolutePath());
                else
                    f.delete();
            }
        }
    }

    // unzip file
    public static String[] listFilesInZip(File zipFile) {

        // Names are collected in entry order and include directory entries; if reading fails
        // midway the warning is logged and the names gathered so far are still returned.
        ArrayList<String> filedir = new ArrayList<String>();
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                filedir.add(ze.getName());
                zin.closeEntry();
            }
            zin.close();
        } catch(Exception e) {
            Log.w("Unzip", e.getMessage());
        } finally {
            try { if (fin != null) fin.close(); } catch (Exception e) {}
        }
        return filedir.toArray(new String[filedir.size()]);
    }
    /**
     * Opens the file and hands the stream to the InputStream overload; a missing file is
     * swallowed, so nothing is extracted and no error reaches the caller.
     */
    public static void unzipFileToDirectory(File zipFile, File targetDirectory) {
        try {
            unzipFileToDirectory(new FileInputStream(zipFile), targetDirectory);
        } catch (Exception e) {}
    }
    /**
     * Reads the zip from the app's packaged assets through the application context, then extracts
     * it with the shared stream-based worker.
     */
    public static void unzipAssetsFileToDirectory(String zipFile, File targetDirectory) {
        try {
            unzipFileToDirectory(BrinetraApplication.getAppContext().getAssets().open(zipFile), targetDirectory);
        } catch (Exception e) {}
    }
    /**
     * Extracts every file entry into targetDirectory, keeping the entry's relative path; directory
     * entries are skipped and any exception ends extraction silently.
     */
    public static void unzipFileToDirectory(InputStream inputStream, File targetDirectory) {
        try {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry ze;
            int size;
            byte[] buffer = new byte[1024];
            // The trailing separator keeps a sibling folder such as "target2" from passing the
            // prefix test meant for "target".
            String targetPath = targetDirectory.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {

                String fileName = ze.getName();
                if (ze.isDirectory())
                    continue;

                // file handler
                File file = new File(targetDirectory, fileName);
                // skip entries that would be written outside the target directory
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    zis.closeEntry();
                    continue;
                }
                // the entry's folders are made, as directory entries are skipped above
                file.getParentFile().mkdirs();
                // FileOutputStream replaces any existing file of the same name rather than
                // appending to it.
                FileOutputStream fout = new FileOutputStream(file);

                // Copies in 1024-byte chunks; read returns -1 at the end of the current entry, not
                // the whole archive, so this loop stops per file.
                try {
                    while ((size = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                    }
                } finally {
                    fout.close();
                }

                zis.closeEntry();
            }

            zis.close();
        } catch(Exception e) {
        } finally {
            try { inputStream.close(); } catch (Exception e) {}
        }
    }

    /**
     * Returns null both when the file cannot be opened and when the named entry is absent.
     */
    public static String unzipFileToString(File zipFile, String fileInStringZipNameToExtract) {
        try {
            return unzipFileToString(new FileInputStream(zipFile), fileInStringZipNameToExtract);
        } catch (Exception e) {

        }
        return null;
    }
    /**
     * Same lookup as the file variant, but the archive is opened from the packaged assets.
     */
    public static String unzipAssetsFileToString(String zipFile, String fileInStringZipNameToExtract) {
        try {
            return unzipFileToString(BrinetraApplication.getAppContext().getAssets().open(zipFile), fileInStringZipNameToExtract);
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * Scans entries until one's full path matches the requested name exactly, decodes that entry
     * as UTF-8 and stops; directory entries are never matched.
     */
    public static String unzipFileToString(InputStream inputStream, String fileInStringZipNameToExtract) {

        String data = null;
        try {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry ze;
            int size;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {

                String fileName = ze.getName();
                if (ze.isDirectory())
                    continue;

                // Matching is case-sensitive and uses the full stored path, so "data/a.json" will
                // not match a request for "a.json".
                if (fileName.equals(fileInStringZipNameToExtract)) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(bout);

                    while ((size = zis.read(buffer)) != -1) {
                        dout.write(buffer, 0, size);
                    }

                    dout.close();
                    // The break skips the remaining entries; control then falls through to
                    // zis.close(), so the stream is still closed.
                    data = bytesToString(bout.toByteArray());
                    break;
                }

                // Non-matching entries are closed so getNextEntry can advance past their data.
                zis.closeEntry();
            }

            zis.close();
        } catch(Exception e) {}

        return data;
    }

    // read file to memory
    public static byte[] readFileToBytes(String filename) {
        // Wraps the File overload; both yield null on any error.
        byte[] contents = null;
        try {
            contents = readFileToBytes(new File(filename));
        } catch (Exception e) {
        }
        return contents;
    }
    public static byte[] readFileToBytes(File file) {
        byte[] contents = null;
        try {
            // The buffer is sized from file.length() cast to int, so the whole file is held in
            // memory at once.
            contents = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            fis.read(contents);
            fis.close();
        } catch (Exception e) {
            contents = null;
        }
        return contents;
    }
    /**
     * Reads raw bytes then decodes them through bytesToString, giving UTF-8 text or null if the
     * file cannot be read.
     */
    public static String readFileToString(String filename) {
        String contents = null;
        try {
            File file = new File(filename);
            byte[] fileContents = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            fis.read(fileContents);
            fis.close();
            contents = bytesToString(fileContents);
        } catch (Exception e) {
        }
        return contents;
    }

    /**
     * "archive.tar.gz" gives "gz" and "README" gives "dir"; a null name throws inside the try, so
     * "err" is returned.
     */
    public static String getExtension(String fileName) {

        String extension = "err";
        try {

            if (fileName.contains(".")) {
                // String.split drops trailing empty pieces, so "file." yields ["file"] and returns
                // "file", while "." yields an empty array and the index error leaves "err".
                String[] fileNameComponents = fileName.split("\\.");
                extension = fileNameComponents[fileNameComponents.length - 1];
            } else {
                extension = "dir";
            }
        } catch (Exception e) {
        }

        return extension;
    }

    /**
     * Midnight of the given day, in the default time zone.
     */
    public static Date getDate(int year, int month, int day) {
        return getDate(year, month, day, 0, 0, 0);
    }
    public static Date getDate(int year, int month, int day, int hour, int minutes, int seconds) {
        return getDate(year, month, day, hour, minutes, seconds, 0);
    }
    /**
     * Starts from the current instant and overwrites every field down to milliseconds, so no part
     * of the present time leaks into the result.
     */
    public static Date getDate(int year, int month, int day, int hour, int minutes, int seconds, int milliseconds) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Calendar.MONTH is zero-based, so callers pass 0 for January and 11 for December.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MILLISECOND, milliseconds);

        return calendar.getTime();
    }

    public static Date doubleToDate(double excelDate){
        // Converts a day count with a fractional part into epoch milliseconds; for example 25568.5
        // gives (1.0) * 86400 * 1000 = 86400000.
        return new Date((long) ((excelDate - 25567.5) * 86400 * 1000));
    }

    public static double DateToDouble(Date date){
        // Inverse of doubleToDate: 86400000 ms becomes 1.0 day plus 25567.5, giving back 25568.5.
        return ((double) date.getTime() / (1000 * 60 * 60 * 24)) + 25567.5;
    }

    /**
     * Locale.US keeps month and day names in English regardless of the device language; any parse
     * failure, including a null string or bad pattern, returns null.
     */
    public static Date parseDate(String string, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(string);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * A null date gives the empty string rather than throwing, so the result can be shown
     * directly.
     */
    public static String dateString(Date date, String pattern) {
        if (date == null)
            return "";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
    /**
     * The cast truncates toward zero, so 1.9 seconds adds 1 and -1.9 adds -1.
     */
    public static Date dateAddSeconds(Date date, double seconds) {
        return dateAddSeconds(date, (int) seconds);
    }
    /**
     * Calendar.add carries overflow into minutes, hours and days, so adding 90 seconds to 10:00:30
     * gives 10:02:00.
     */
    public static Date dateAddSeconds(Date date, int seconds) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }
    public static String timeIntervalString(double secondsFromStartOfDay) {
        return timeIntervalString((int) secondsFromStartOfDay);
    }
    /**
     * Adds the seconds to the epoch and prints the clock time in UTC, so 3725 gives "01:02:05";
     * values past a day wrap, 90000 gives "01:00:00", and -60 gives "23:59:00".
     */
    public static String timeIntervalString(int secondsFromStartOfDay) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // UTC matches the zone of new Date(0); with the device zone the printed hours would be
        // shifted by its offset.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(dateAddSeconds(new Date(0), secondsFromStartOfDay));
    }

    // mail validation
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the platform email pattern is applied.
        if (TextUtils.isEmpty(target))
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    // utf-8 writing to file
    public static String writeToFile(String filename, String writeString) {
        // Convenience path form; see the File overload for the return convention.
        return writeToFile(new File(filename), writeString);
    }
    /**
     * Returns null on success and the exception message on failure, after logging it; an existing
     * file is overwritten.
     */
    public static String writeToFile(File file, String writeString) {
        String error = null;
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut, BrinetraApplication.UTF8);
            myOutWriter.write(writeString);
            myOutWriter.close();
        } catch (Exception e) {
            error = e.getMessage();
            BrinetraApplication.logException(e);
        } finally {
            try { if (fOut != null) fOut.close(); } catch (Exception e) {}
        }
        return error;
    }

    // utf-8 reading from file
    public static String readFromFile(File file) {
        // Decodes with BrinetraApplication.UTF8 in 4096-char chunks; any failure, including a
        // missing file, returns null.
        String string = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, BrinetraApplication.UTF8);
            char[] inputBuffer = new char[4096];
            StringWriter sw = new StringWriter();
            int l;
            while (-1 != (l = isr.read(inputBuffer))) {
                sw.write(inputBuffer, 0, l);
            }
            isr.close();
            string = sw.toString();
        } catch (Exception e) {
        }
        return string;
    }
    /**
     * Same chunked UTF-8 read as readFromFile, but the source is a packaged asset; a missing asset
     * returns null.
     */
    public static String readFromAssets(String filename) {
        AssetManager assets = BrinetraApplication.getAppContext().getAssets();
        String fileContents = null;
        try {
            InputStream fis = assets.open(filename);
            InputStreamReader isr = new InputStreamReader(fis, BrinetraApplication.UTF8);
            char[] inputBuffer = new char[4096];
            StringWriter sw = new StringWriter();
            int l;
            while (-1 != (l = isr.read(inputBuffer))) {
                sw.write(inputBuffer, 0, l);
            }
            isr.close();
            fileContents = sw.toString();
        } catch (Exception e) {
        }
        return fileContents;
    }

    /**
     * Result of isOnline: WiFi takes precedence over Mobile when both are connected.
     */
    public enum ConnectivityStatus {
        Offline,
        WiFi,
        Mobile
    }
    /**
     * Checks WiFi first and mobile second, each requiring both availability and the CONNECTED
     * state; any exception, such as a device without a mobile radio returning null info, is
     * reported as Offline.
     */
    public static ConnectivityStatus isOnline() {
        ConnectivityStatus status = ConnectivityStatus.Offline;
        ConnectivityManager cm = (ConnectivityManager) BrinetraApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                // We have wifi connection
                status = ConnectivityStatus.WiFi;
            } else if (mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                // We are on mobile connection
                status = ConnectivityStatus.Mobile;
            } else {
                status = ConnectivityStatus.Offline;
            }

        } catch (Exception e) {
            // Network info unavailable
            status = ConnectivityStatus.Offline;
        }

        return status;
    }

    // safe parsing
    public static Integer parseInteger(String string, Integer defaultValue) {
        // Null, empty or non-numeric text, or a value beyond int range, returns defaultValue;
        // surrounding spaces also make parseInt fail, so " 5" gives the default.
        if (string != null && string.length() > 0) {
            try {
                return Integer.parseInt(string);
            } catch (Exception e) {}
        }
        return defaultValue;
    }
    /**
     * Same rules as parseInteger but with the long range.
     */
    public static Long parseLong(String string, Long defaultValue) {
        if (string != null && string.length() > 0) {
            try {
                return Long.parseLong(string);
            } catch (Exception e) {}
        }
        return defaultValue;
    }
    public static Boolean parseBooleanFromInteger(String string, Boolean defaultValue) {
        // -1 marks a failed parse, so any negative number also falls back to the default: "0" is
        // false, "2" is true, "-3" and "abc" give defaultValue.
        Integer value = BrinetraUtils.parseInteger(string, -1);
        return value >= 0 ? Boolean.valueOf(value != 0) : defaultValue;
    }
    /**
     * Non-empty input is true only if it equals value exactly (case-sensitive); null or empty
     * returns defaultValue.
     */
    public static Boolean parseBooleanFromString(String string, String value, Boolean defaultValue) {
        if (string != null && string.length() > 0)
            return string.equals(value);
        return defaultValue;
    }
    public static Double parseDouble(String string, Double defaultValue) {
        if (string != null && string.length() > 0) {
            try {
                // Commas become dots so "3,5" parses as 3.5, but "1,234.5" becomes "1.234.5" and
                // falls back to defaultValue.
                string = string.replace(",", ".");
                return Double.parseDouble(string);
            } catch (Exception e) {}
        }
        return defaultValue;
    }

    // coordinates parsing
    public static double[] decimalCoor2DegreesArray(double coor) {

        // create the variables we need
        double d, m, s, multiplier;

        // work out sign - positive values are N(orth), negative are S(outh)
        if (coor < 0)
            multiplier = -1.0;
        else
            multiplier = 1.0;

        // work out the degrees (absolute value, will add sign back later)
        d = Math.floor(Math.abs(coor));

        // work out minutes
        m = (Math.abs(coor) - d)*60;

        // work out seconds
        s = (m - Math.floor(m))*60;

        // discard decimal portions of minutes...
        m = Math.floor(m);

        // combine various pieces and return
        return new double[] {multiplier, d, m, s};
    }
    /**
     * decimalCoor2DegreesArray returns {sign, degrees, whole minutes, seconds} from the absolute
     * value: 23.7625 gives d 23, m 45.75 then 45, s 0.75 * 60 = 45.0, printed as roughly "23 45'
     * 45.0\"".
     */
    public static String decimalCoor2Degrees(double coor) {

        // create the variables we need
        double[] dms = decimalCoor2DegreesArray(coor);
        // Index 0 holds the sign, which is not read, so -23.7625 and 23.7625 produce the same
        // text.
        double d = dms[1];
        double m = dms[2];
        double s = dms[3];

        // combine various pieces and return
        return String.format("%.0f %02.0f' %02.1f\"", d, m, s);
    }

    // tag extensions
    public static int getIntTag(Object tag, int theObject, int minInt, int maxInt) {
        // Only a boxed Integer tag replaces the fallback in theObject; any other tag type or null
        // keeps the caller's value.
        if (tag != null)
            if (tag.getClass().equals(Integer.class))
                theObject = (int) tag;
        // Clamping applies only to a valid range: tag 15 with 0..10 gives 10, while a reversed
        // range such as min 10, max 0 returns the value unclamped.
        if (maxInt >= minInt) {
            if (theObject < minInt) theObject = minInt;
            if (theObject > maxInt) theObject = maxInt;
        }
        return theObject;
    }

    // send email with attachments
    public static boolean sendEmailWithMultipleAttachments(Context context,
                                              String[] emails, String[] cc, String[] bcc,
                                              String subject, String text,
                                              ArrayList<String> attachFileNames) {

        // ACTION_SEND_MULTIPLE is needed so EXTRA_STREAM can carry a list of attachment URIs.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");

        // set recipients
        if (emails != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
        if (cc != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_CC, cc);
        if (bcc != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bcc);

        // set subject - body
        if (subject != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (text != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        // attach files
        if (attachFileNames != null) {
            // Files that are missing or unreadable are skipped without notice; if none qualify the
            // intent still carries an empty list.
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (String filename : attachFileNames) {
                File file = new File(filename);
                if (file.exists() && file.canRead())
                    uris.add(Uri.fromFile(file));
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // The chooser lets the user pick which installed app sends the message.
        context.startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));

        // Always true once the chooser is launched; it does not report whether the mail was
        // actually sent.
        return true;
    }
    public static void sendEmail(Activity activity, String[] emails, String subject, String text) {

        // Single-message variant without attachments, cc or bcc.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        // set recipients
        if (emails != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);

        // set subject - body
        if (subject != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (text != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        activity.startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
    }

    public static void updateAlwaysOn(Activity activity) {

        // Reads the app-wide flag each call, so it must be called again after the flag changes for
        // the window to follow it.
        if (BrinetraApplication.shouldAlwaysBeOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Scans /proc/meminfo for the line whose key matches info plus a colon, case-insensitively,
     * and returns its value in bytes, or -1 if the file cannot be opened or the key is not found.
     */
    public static long getMemoryInfo(String info) {

        RandomAccessFile reader;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
        } catch (Exception e) {
            return -1;
        }

        String line;
        try {

            while ((line = reader.readLine()) != null) {

                // "MemTotal:    2048 kB" becomes ["MEMTOTAL:", "2048", "KB"]; the value then
                // scales by 1024 to 2097152.
                String[] components = line.trim().replaceAll(" +", " ").split(" +");
                if (components.length > 1) {
                    for (int i=0; i<components.length; i++) {
                        components[i] = components[i].toUpperCase();
                    }
                    String id = components[0];
                    // An unparsable number counts as 0 instead of aborting the scan.
                    long mem = parseLong(components[1], 0l);

                    // Lines without a unit keep the raw number.
                    if (components.length > 2) {
                        if (components[2].equalsIgnoreCase("kB"))
                            mem *= 1024l;
                        else if (components[2].equalsIgnoreCase("MB"))
                            mem *= 1024l * 1024l;
                    }

                    Log.i("getTotalRAMSize", String.format("%s: %d (%.2fMB)", id, mem, (double) mem / (1024l * 1024l)));

                    // Every line before the match is logged, so the scan stops as soon as the
                    // requested key is reached.
                    if (id.equalsIgnoreCase(info + ":")) {
                        return mem;
                    }
                }
            }
        } catch(Exception e) {
        } finally {
            try { reader.close(); } catch (Exception e) {}
        }

        return -1;
    }
    /**
     * Device total memory in bytes from the MemTotal entry, or -1.
     */
    public static long getTotalRAMSize() {
        return getMemoryInfo("MemTotal");
    }
    /**
     * Asks ActivityManager for available system memory and returns it in bytes.
     */
    public static long getFreeRAMSize() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) BrinetraApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * Runs the ps command and takes the first output line that contains this process's name after
     * the first character, then reads its fifth column and scales it by 1024; it returns -1 on I/O
     * or interruption errors or when no line matches.
     */
    public static long getUsedRAMSize() {

        String results = null;

        try {
            Process process = Runtime.getRuntime().exec("ps");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String currentProcessName = getProcessName();
            String line;
            while ((line = reader.readLine()) != null) {

                // With an empty process name indexOf returns 0, which fails the test, so no line
                // matches and -1 is returned.
                if (line.indexOf(currentProcessName) > 0) {
                    results = line;
                    break;
                }
            }

            reader.close();
            process.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            return -1;
        }

        long mem = -1;
        if (results != null) {
            String[] components = results.split(" +");
            // A field that does not parse as a number counts as 0, giving 0 rather than -1.
            mem = 1024l * parseLong(components[4], 0l);
        }

        return mem;
    }

    /**
     * Matches the current pid against the running app processes; the empty string is returned when
     * no entry matches.
     */
    public static String getProcessName() {
        String processName = "";

        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) BrinetraApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                break;
            }
        }

        return processName;
    }

    public static void startDownloadFile(String url, String filename) {

        // The file is placed under the public Downloads directory and the system DownloadManager
        // performs the transfer in the background; enqueue returns at once.
        Uri uri = Uri.parse(url);
        DownloadManager.Request r = new DownloadManager.Request(uri);
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        // notification stays visible after the download completes
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager= (DownloadManager) BrinetraApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(r);
    }

    /**
     * Delegates with the path string of the given file.
     */
    public static long getBytesAvailable(File localPath) {
        return getBytesAvailable(localPath.getPath());
    }
    /**
     * Bytes free to the app on the filesystem holding localPath, computed as block size times
     * available blocks.
     */
    public static long getBytesAvailable(String localPath) {

        StatFs stat = new StatFs(localPath);
        long byteAvailable = 0L;
        // From API level 18 the long-returning getters are used; older levels only have int
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            byteAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            // Each int is widened before multiplying, since 4096-byte blocks times 1000000 blocks
            // is 4096000000, beyond the int range.
            byteAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        return byteAvailable;
    }
}
