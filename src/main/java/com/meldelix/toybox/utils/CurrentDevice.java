/*
 * Gathers facts about the device and the app, such as build fields, ids, package version, screen
 * metrics and network state, and manages per-app files in two storage roots: an external app files
 * directory when media is mounted, and an internal files directory. Cache helpers resolve names
 * through getCacheFile, which prefers the external root and falls back to the internal one when no
 * external path exists. Readers try that default file first and switch to the internal file when
 * it is absent, while writers try the default location and then the internal one until one accepts
 * writes. Stream reading goes through readDataAsString and readDataAsBytes, which drain a stream
 * to its end and use the known size only to presize the buffer.
 */
package com.meldelix.toybox.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Utilities around the current device and storage.
 *
 */
public class CurrentDevice {

  /**
   * Tag for the errors and warnings logged by the telephony hashing and file deletion helpers.
   */
  private static final String LOG_TAG = "CurrentDevice";

  /***
   * @param context
   * @return detailed information about the app version + device the user is currently on
   * in a simple, basic string.
   */
  public static String getFullAppDetails(Context context, String tag) {
    // With tag "boot" the result reads "boot <className> v<versionName> on <manufacturer>
    // <model>-<release> at <epoch millis>"; a null className or version name is appended as the
    // text "null" by StringBuilder.
    StringBuilder b = new StringBuilder();
    if (tag != null) {
      b.append(tag).append(" ");
    }

    ApplicationInfo ai = context.getApplicationInfo();
    b.append(ai.className);
    b.append(" v");
    b.append(getPackageVersionName(context));
    b.append(" on ");
    b.append(getManufacturer());
    b.append(" ");
    b.append(getModelAndVersion());
    b.append(" at ");
    b.append(String.valueOf(System.currentTimeMillis()));
    return b.toString();
  }

  public static String getAndroidId(Context context) {
    // Delegates with the literal "unknown" as the fallback value.
    return getAndroidId(context, "unknown");
  }

  public static String getAndroidId(Context context, String fallback) {
    ContentResolver cr = context.getContentResolver();
    // A missing content resolver and a null setting value both end in the fallback, so the result
    // is null only when the fallback itself is null.
    String id = (cr == null) ? null : Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    return (id!=null) ? id : fallback;
  }

  public static String getDeviceId(Context context) {
    return getDeviceId(context, "unknown");
  }

  public static String getDeviceId(Context context, String fallback) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // A null telephony service and a null id both yield the fallback.
    String id = (tm == null) ? null : tm.getDeviceId();
    return (id!=null) ? id : fallback;
  }

  // Returns the SHA-1 hash of the lower-cased telephony id of the device.
  // Returns null if no telephony id is available and an empty string if an error occurs.
  public static String getHashedTelephonyDeviceId(Context context) {
    String deviceIdHash = null;
    try {
      final TelephonyManager tm =
          (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      String deviceId = (tm == null) ? null : tm.getDeviceId();
      if (deviceId != null) {
        // The id is lower-cased before hashing, so ids that differ only in letter case give the
        // same digest.
        deviceIdHash = StringUtils.sha1HexDigest(deviceId.toLowerCase());
      }
    } catch (Exception e) {
      // Any exception, including a SecurityException from reading the telephony id, is logged here
      // and turned into the empty-string result.
      Log.e(LOG_TAG, "could not generated a telephony device id", e);
      // if we get an exception here, just kick back something but log it
      deviceIdHash = "";
    }
    return deviceIdHash;
  }

  public static String getOperatingSystem() {
    return "Android"; // get OS Name
  }

  public static String getOSVersion() {
    return android.os.Build.VERSION.RELEASE;
  }

  public static int getSDKVersion() {
    return android.os.Build.VERSION.SDK_INT;
  }

  public static String getModel() {
    return Build.MODEL;
  }

  public static String getManufacturer() {
    return Build.MANUFACTURER;
  }

  public static String getDeviceProductName() {
    return Build.PRODUCT;
  }

  public static String getDeviceBrand() {
    return Build.BRAND;
  }

  public static String getModelAndVersion() {
    // For a model "Pixel 4" on release "11" this gives "Pixel 4-11".
    return Build.MODEL + "-"
        + android.os.Build.VERSION.RELEASE;
  }

  public static String getPackageVersionName(Context context) {
    String s = null;
    try {
      // Looks up the context's own package with flags 0; a null context gives null without
      // touching the package manager.
      PackageInfo pi =
          (context == null) ? null
              : context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName,
                  0);
      s = (pi == null) ? null : pi.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // An unknown package name is reported as a null version name rather than an exception.
      s = null;
    }
    return s;
  }

  public static int getPackageVersionCode(Context context) {
    // Zero doubles as the result for a null context and for a lookup that fails.
    int version = 0;
    if (context != null) {
      try {
        PackageInfo pi =
            context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);
        if (pi != null) {
          version = pi.versionCode;
        }
      } catch (PackageManager.NameNotFoundException e) {
        // ignore
      }
    }
    return version;
  }

  public static int getDevicePixelDensity(Context context) {
    WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // Stays -1 when the window service is unavailable; otherwise it is the default display's
    // densityDpi.
    int dpi = -1;
    if (window != null) {
      Display display = window.getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      dpi = metrics.densityDpi;
    }
    return dpi;
  }

  public static int getDeviceScreenLayout(Context context) {
    return context.getResources().getConfiguration().screenLayout;

  }

  /***
   * This detects a tablet based on screen size information. This actually measures a physical
   * screen size on the device and classifies a tablet as a device with a screen that is 7" or
   * greater. This method should not be confused with detecting if the device is an Android tablet.
   * There are devices such as the Viewsonic Gtablet that meet the measured median size of tablets
   * that typically run phone OS software. If your intent is to detect an Android tablet based on
   * the software version that is used, then look at either getDeviceScreenLayout or isDeviceXlarge.
   *
   * @param context
   * @return true if the device screen size is 7" or larger.
   */
  public static boolean isTablet(Context context) {
    // Uses the diagonal check below with a 7.0 inch threshold.
    return isScreenSizeEqualOrGreater(context, 7.0);
  }

  public static boolean isScreenSizeEqualOrGreater(Context context, double screenSize) {
    WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (window != null) {
      Display display = window.getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      // Pixels divided by dots per inch on each axis give inches. For example, 1200 by 1920 pixels
      // at 240 dpi on both axes gives 5 by 8 inches, a diagonal of sqrt(25 + 64), about 9.43, so a
      // 7.0 threshold returns true.
      float widthInches = (float) display.getWidth() / metrics.xdpi;
      float heightInches = (float) display.getHeight() / metrics.ydpi;
      double size =
          Math
              .sqrt((widthInches * widthInches) + (heightInches * heightInches));
      if (size >= screenSize) {
        return true;
      }
    }
    // Also reached when the window service is missing, so an unknown screen counts as smaller than
    // the threshold.
    return false;
  }

  /***
   * Returns true if the reported screen layout size of the device is larger than
   * SCREENLAYOUT_SIZE_LARGE, false otherwise.
   *
   * @param context
   * @return true if the screen layout size is xlarge
   */
  public static boolean isDeviceXLarge(Context context) {
    boolean isXLarge = false;
    Configuration config = context.getResources().getConfiguration();
    // The mask keeps only the size bits of screenLayout; among the defined sizes, only
    // SCREENLAYOUT_SIZE_XLARGE is greater than LARGE.
    if ((config != null)
        && ((config.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >
        android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE)) {
      isXLarge = true;
    }
    return isXLarge;
  }

  public static int getPixelsForPoints(Context context, int points) {
    // A point is 1/72 inch, so 12 points at a ydpi of 160 gives 12 * 160 / 72 = 26.67, truncated
    // to 26 pixels.
    return (int) ((points * context.getResources().getDisplayMetrics().ydpi) / 72);
  }

  /**
   * Determine whether the device has an active network or not
   *
   * @param context
   * @return boolean true if active
   */
  public static boolean hasActiveNetwork(Context context) {
    ConnectivityManager mgr =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Any active network counts; isConnected is not consulted, so a network that is still
    // connecting also returns true.
    NetworkInfo netinfo = mgr.getActiveNetworkInfo();
    return (netinfo != null);
  }

  public static boolean isHoneycombOrHigher() {
    // Compares the runtime SDK level against the HONEYCOMB constant.
    return (CurrentDevice.getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB);
  }

  public static boolean isFroyoOrHigher() {
    // getExternalFilesDir was added at the FROYO level, which is what the storage helpers check
    // this for.
    return (CurrentDevice.getSDKVersion() >= Build.VERSION_CODES.FROYO);
  }

  public static boolean writeCacheData(Context context, String fileName, String data)
      throws IOException {
    OutputStream os = null;
    boolean successfullyUpdated = false;
    boolean useInternalOnly = false;
    // Two passes: the first uses the default location (external, or internal when external is
    // unavailable), the second uses internal storage. The flag flips before the checks, so the
    // second pass always targets internal. When external is unavailable, both passes target the
    // same internal file.
    for (int i = 0; i < 2; i++) {
      File f = getCacheFile(context, fileName, useInternalOnly);
      useInternalOnly = !useInternalOnly;
      if (f != null) {
        // Each clause short-circuits: the parent directory exists or is created, then the file
        // exists or is created, then it must be writable; if any clause fails, the loop moves on
        // to the internal pass.
        if ((f.getParentFile().exists() || f.getParentFile().mkdirs()) && //
            (f.exists() || f.createNewFile()) && //
            (f.canWrite())) {
          os = new FileOutputStream(f);
          // FileOutputStream truncates the file, so the UTF-8 bytes replace any earlier content
          // rather than being appended.
          os.write(data.getBytes("UTF-8"));
          os.close();
          successfullyUpdated = true;
          break;
        }

      }
    }
    return successfullyUpdated;
  }

  public static String readCacheData(Context context, String fileName) throws IOException {
    String data = null;
    // Looks in the default location first and only falls back to internal storage when that file
    // does not exist; a file that exists but cannot be read is not retried.
    File file = getCacheFile(context, fileName);
    if ((file != null) && !file.exists()) {
      file = getCacheFile(context, fileName, true);
    }
    if ((file != null) && (file.exists()) && (file.canRead())) {
      InputStream is = null;
      try {
        is = new BufferedInputStream(new FileInputStream(file));
        // The file length only presizes the buffer; reading continues to end of stream.
        data = readDataAsString(is, (int) file.length());
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (Throwable e) {
            // ignore
          }
        }
      }
    }

    return data;
  }

  public static boolean deleteCacheData(Context context, String fileName) {

    // Stays true when neither location holds the file.
    boolean success = true;
    File f = getCacheFile(context, fileName);
    if (f.exists()) {
      // The file in the default location is deleted first.
      if ((success && f.delete())) {
        success = true;
      } else {
        success = false;
      }
    }

    f = getCacheFile(context, fileName, true);
    if (f.exists()) {
      // When the first deletion failed, success is already false here, so the && skips this delete
      // and the result stays false.
      if ((success && f.delete())) {
        success = true;
      } else {
        success = false;
      }
    }

    return success;
  }

  public static String readResourceFile(Context context, int resourceId) throws IOException {
    // The size comes from a separate descriptor lookup and is 0 when the resource cannot be opened
    // that way; it only presizes the buffer.
    int byteSize = (int) getResourceFileSize(context, resourceId);
    InputStream is = null;
    try {
      is = context.getResources().openRawResource(resourceId);
      return readDataAsString(is, byteSize);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Throwable e) {
          // ignore
        }

      }
    }
  }

  public static File getCacheFile(Context context, String fileName) {
    // Uses the default resolution, external first with internal as fallback.
    return getCacheFile(context, fileName, false);
  }

  public static boolean doesCacheFileExist(Context context, String fileName) {
    boolean result = false;
    // Unlike getCacheFile, this asks for the external path directly, which is null when media is
    // not mounted, so the check falls straight through to internal storage.
    String storagePath = getSpecificDefaultStorageLocation(context, false);
    File file = (storagePath == null) ? null : new File(storagePath, fileName);
    if ((file == null) || !file.exists()) {
      // didn't find a viable file, so try the internal storage
      storagePath = getSpecificDefaultStorageLocation(context, true);
      file = (storagePath == null) ? null : new File(storagePath, fileName);
    }
    if (file != null) {
      result = file.exists();
    }

    return result;
  }

  /**
   * Determines whether the specified file exist in our asset file collection.
   *
   * @param context  the current context
   * @param fileName the file name to check
   *
   * @return true if it exists.  False elsewise.
   */
  public static boolean doesAssetFileExist(Context context, String fileName) {

    boolean result = false;
    InputStream is = null;
    try {
      is = context.getAssets().open(fileName);
      result = true;
    } catch (IOException e) {
      result = false;
    } finally {

      if (is != null) {
        try {
          is.close();
        } catch (Exception ex) {
        }
      }

    }

    return result;
  }

  /**
   * Checks the APK assets first, then the cache storage locations.
   *
   * @param context
   * @param fileName
   * @return true if the file exists in either place
   */
  public static boolean doesAssetOrCacheFileExist(Context context, String fileName) {

    // The asset check runs first, and the cache lookup only happens when the asset is absent.
    return doesAssetFileExist(context, fileName) || doesCacheFileExist(context, fileName);
  }

  public static File getExistingCacheFile(Context context, String fileName, long minViableSize) {
    File foundFile = null;
    String storagePath = getSpecificDefaultStorageLocation(context, false);
    File file = (storagePath == null) ? null : new File(storagePath, fileName);
    // A file shorter than minViableSize is treated as absent; for example, a minimum of 1 rejects
    // an empty external file and sends the search to internal storage.
    if ((file != null) && file.exists() && (file.length() >= minViableSize)) {
      foundFile = file;
    } else {
      // didn't find a viable file, so try the internal storage
      storagePath = getSpecificDefaultStorageLocation(context, true);
      file = (storagePath == null) ? null : new File(storagePath, fileName);
      if ((file != null) && file.exists() && (file.length() >= minViableSize)) {
        foundFile = file;
      }
    }
    // Null when neither location has a file of at least the minimum size.
    return foundFile;
  }

  protected static File getCacheFile(Context context, String fileName, boolean useInternalOnly) {
    // With useInternalOnly false, the directory may still be internal storage when external
    // storage is unavailable.
    return new File(getDefaultStorageLocation(context, useInternalOnly), fileName);
  }

  public static long getCacheFileSize(Context context, String fileName) {
    File f = getCacheFile(context, fileName);
    // File.length reports 0 for a missing file, so a missing file and an empty file both give 0.
    return (f == null) ? 0 : f.length();
  }

  public static String getSpecificDefaultStorageLocation(Context context, boolean useInternalOnly) {
    String location = null;
    // A null context leaves the location null in both modes.
    if (context != null) {
      if (useInternalOnly) {
        if (isFroyoOrHigher()) {
          // Uses the platform files directory when available; otherwise it builds <data
          // dir>/<package>/files/ by hand.
          File f = context.getFilesDir();
          if (f != null) {
            location = f.getAbsolutePath();
          } else {
            location =
                Environment.getDataDirectory().toString() + "/" + context.getPackageName()
                    + "/files/";
          }
        } else {
          location =
              Environment.getDataDirectory().toString() + "/" + context.getPackageName()
                  + "/files/";
        }
      } else {
        // compare against the constant so a null or empty state is handled too
        final String mediaState = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, including read-only media, leaves the location null.
        if ((Environment.MEDIA_MOUNTED.equals(mediaState))) {
          if (isFroyoOrHigher()) {
            // A null argument asks for the root of the app's external files directory rather than
            // a typed subdirectory.
            File f = context.getExternalFilesDir(null);
            if (f != null) {
              location = f.getAbsolutePath();
            } else {
              // no external files dir available, so build the path ourselves
              location =
                  Environment.getExternalStorageDirectory().toString() + "/data/"
                      + context.getPackageName() + "/files/";
            }

          } else {
            location =
                Environment.getExternalStorageDirectory().toString() + "/data/"
                    + context.getPackageName() + "/files/";
          }

        }
      }
    }

    return location;
  }

  public static String getDefaultStorageLocation(Context context, boolean useInternalOnly) {
    String location = null;

    if (useInternalOnly) {
      // Internal-only callers never get an external path.
      location = getSpecificDefaultStorageLocation(context, true);
    } else {
      location = getSpecificDefaultStorageLocation(context, false);
      // if we can't look at external storage, lets try to use internal options because
      // it's possible that would work.
      if (location == null) {
        // External first, internal as fallback, so the result is null only when both lookups are
        // null, as with a null context.
        location = getSpecificDefaultStorageLocation(context, true);
      }
    }
    return location;
  }

  public static void deleteFile(File f) {

    // Plain files are deleted directly; directories are emptied first because File.delete fails on
    // a non-empty directory.
    if (!f.isDirectory()) {
      if (!f.delete()) {
        // Failures are only logged, so callers cannot tell whether a deletion succeeded.
        Log.w(LOG_TAG, "Failed to delete file: " + f);
      }
    } else {

      // delete the directory contents first
      File[] fileList = f.listFiles();
      // Recurses into each entry so nested directories are emptied bottom-up before their parent.
      for (int i = fileList.length - 1; i >= 0; i--) {
        deleteFile(fileList[i]);
      }

      if (!f.delete()) {
        Log.w(LOG_TAG, "Failed to delete directory: " + f);
      }
    }
  }

  /**
   * Plain files are copied and subdirectories moved the same way, then every entry in fromDir is
   * deleted. fromDir itself remains.
   */
  public static void moveFiles(File fromDir, File toDir) throws IOException {
    // A fromDir that is not a directory makes this a no-op.
    if (fromDir.isDirectory()) {
      // copy the plain files, then delete every entry of the source directory
      File[] fileList = fromDir.listFiles();
      for (int i = fileList.length - 1; i >= 0; i--) {
        if (fileList[i].isFile()) {
          // copy to the new directory
          copyFile(fileList[i], toDir);
        } else {
          // The target subdirectory is only created when a file is copied into it, so an empty
          // source subdirectory leaves no counterpart in toDir.
          moveFiles(fileList[i], new File(toDir, fileList[i].getName()));
        }
        // Runs after the copy or the recursive move, so each entry is removed only once its
        // contents have been written to toDir.
        deleteFile(fileList[i]);
      }
    }
  }

  public static void copyFile(File fileFrom, File dirTo) throws IOException {
    InputStream in = null;
    OutputStream out = null;

    try {
      in = new BufferedInputStream(new FileInputStream(fileFrom));
      // The target is dirTo/<source name>; missing parent directories are created and an existing
      // file is truncated.
      out = getCacheFileOutputStream(new File(dirTo, fileFrom.getName()));

      byte buffer[] = new byte[8192];
      int nread = 0;
      // Copies in 8192-byte chunks until read signals the end of the stream.
      while ((nread = in.read(buffer)) > 0) {
        out.write(buffer, 0, nread);
      }
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Throwable e) {
          // ignore
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Throwable e) {
          // ignore
        }
      }
    }
  }

  private static String readDataAsString(InputStream is, int byteSize)
      throws IOException, UnsupportedEncodingException {
    // byteSize is only the initial capacity; reading continues until read returns -1, and the
    // bytes are then decoded as UTF-8.
    ByteArrayOutputStream result = new ByteArrayOutputStream(byteSize);
    byte[] buffer = new byte[1024];
    int length;
    while ((length = is.read(buffer)) >= 0) {
      result.write(buffer, 0, length);
    }

    return result.toString("UTF-8");
  }

  public static InputStream getCacheFileInputStream(Context context, String fileName)
      throws IOException {
    InputStream is = null;
    // Same lookup as readCacheData; the caller owns the returned stream and must close it, and
    // null means neither file could be read.
    File file = getCacheFile(context, fileName, false);
    if ((file != null) && !file.exists()) {
      file = getCacheFile(context, fileName, true);
    }
    if ((file != null) && (file.exists()) && (file.canRead())) {
      is = new BufferedInputStream(new FileInputStream(file), 8192);
    }

    return is;
  }

  public static OutputStream getCacheFileOutputStream(Context context, String fileName)
      throws IOException {

    // Tries the default location, then internal storage; the caller must close the returned
    // stream.
    File f = getCacheFile(context, fileName, false);
    OutputStream os = getCacheFileOutputStream(f);

    if (os == null) {
      f = getCacheFile(context, fileName, true);
      os = getCacheFileOutputStream(f);
    }

    return os;
  }

  public static OutputStream getCacheFileOutputStream(File f) throws IOException {
    OutputStream os = null;
    if (f != null) {
      File parentDirectory = f.getParentFile();
      // A bare name with no parent directory is accepted and resolved against the working
      // directory.
      if ((parentDirectory == null) || parentDirectory.exists()
          || f.getParentFile().mkdirs()) {
        if (f.exists() || f.createNewFile()) {
          if (f.canWrite()) {
            // Null is returned when a step fails quietly, while createNewFile and the stream
            // constructor can still throw IOException.
            os = new FileOutputStream(f);
          }
        }
      }
    }
    return os;
  }

  public static String readAssetFile(Context context, String fileName) throws IOException {
    // openFd fails for compressed assets, in which case the size is 0 and the buffer starts empty
    // and grows.
    int byteSize = (int) getAssetFileSize(context, fileName);
    InputStream is = null;
    try {
      is = context.getAssets().open(fileName);
      return readDataAsString(is, byteSize);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Throwable e) {
          // ignore
        }

      }
    }
  }

  public static byte[] readAssetDataAsBytesSafely(Context context, String fileName) {
    byte[] data = null;
    try {
      // Only IOException is swallowed into a null result; runtime exceptions still propagate.
      data = readAssetDataAsBytes(context, fileName);
    } catch (IOException e) {
      // ignore
    }
    return data;
  }

  public static byte[] readAssetDataAsBytes(Context context, String fileName) throws IOException {
    int byteSize = (int) getAssetFileSize(context, fileName);
    InputStream is = null;
    try {
      is = new BufferedInputStream(context.getAssets().open(fileName));
      // The size only presizes the buffer; readDataAsBytes reads to end of stream.
      return readDataAsBytes(is, byteSize);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Throwable e) {
          // ignore
        }

      }
    }
  }

  public static long getAssetFileSize(Context context, String fileName) {
    AssetFileDescriptor afd = null;
    long byteLength = 0;
    try {
      // openFd works only for uncompressed assets, so a compressed or missing asset reports 0
      // bytes.
      afd = context.getAssets().openFd(fileName);
      byteLength = afd.getLength();
    } catch (IOException e) {
      byteLength = 0;
    } finally {
      if (afd != null) {
        try {
          afd.close();
        } catch (Throwable e) {
          // ignore
        }
      }
    }
    return byteLength;
  }

  public static long getResourceFileSize(Context context, int resourceId) {
    AssetFileDescriptor afd = null;
    long byteLength = 0;
    try {
      // Catching Exception covers the runtime NotFoundException, so an unknown resource id also
      // gives 0.
      afd = context.getResources().openRawResourceFd(resourceId);
      byteLength = afd.getLength();
    } catch (Exception e) {
      byteLength = 0;
    } finally {
      if (afd != null) {
        try {
          afd.close();
        } catch (Throwable e) {
          // ignore
        }
      }
    }
    return byteLength;
  }

  public static byte[] readCacheDataAsBytesSafely(Context context, String fileName) {
    byte[] data = null;
    try {
      // Only IOException is swallowed into a null result.
      data = readCacheDataAsBytes(context, fileName);
    } catch (IOException e) {
      // ignore
    }
    return data;
  }

  public static byte[] readCacheDataAsBytes(Context context, String fileName) throws IOException {
    byte[] data = null;
    // Same lookup order as readCacheData: the default file first, then the internal file when the
    // first is missing.
    File file = getCacheFile(context, fileName, false);
    if ((file != null) && !file.exists()) {
      file = getCacheFile(context, fileName, true);
    }

    if ((file != null) && (file.exists()) && (file.canRead())) {
      InputStream is = null;
      try {
        is = new BufferedInputStream(new FileInputStream(file));
        data = readDataAsBytes(is, (int) file.length());
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (Throwable e) {
            // ignore
          }
        }
      }
    }

    return data;
  }

  public static BufferedWriter getCacheFileWriter(Context context, String fileName)
      throws IOException {
    BufferedWriter bw = null;
    boolean useInternalOnly = false;
    // Unlike writeCacheData, failing to create the directory or the file ends the search; only an
    // existing but unwritable file moves on to the internal pass.
    for (int i = 0; i < 2; i++) {
      File file = getCacheFile(context, fileName, useInternalOnly);
      useInternalOnly = !useInternalOnly;

      if ((file != null)) {
        // give up entirely if the directory or file cannot be created
        if (!(file.getParentFile().exists() || file.getParentFile().mkdirs())
            || !(file.exists() || file.createNewFile())) {
          break;
        }

        if (file.canWrite()) {
          // FileWriter truncates the file and encodes with the platform default charset; the
          // caller must close the writer.
          bw = new BufferedWriter(new FileWriter(file));
          break;
        }
      }
    }

    return bw;
  }

  public static BufferedReader getCacheFileReader(Context context, String fileName)
      throws IOException {
    BufferedReader br = null;
    // Same lookup order as the other readers; FileReader decodes with the platform default
    // charset, and the caller closes the reader.
    File file = getCacheFile(context, fileName, false);
    if ((file != null) && !file.exists()) {
      file = getCacheFile(context, fileName, true);
    }

    if ((file != null) && (file.exists()) && (file.canRead())) {

      br = new BufferedReader(new FileReader(file));
    }

    return br;
  }

  public static byte[] readDataAsBytes(InputStream is, int byteSize) throws IOException {
    int defaultBuffer = 8192;
    // The chunk equals byteSize when it is from 1 to 8192, else 8192. So 500 gives a 500-byte
    // buffer and capacity; 0 gives 8192 and capacity 0; -1 gives 8192 for both; 20000 gives 8192
    // and capacity 20000.
    int chunkSize = defaultBuffer;
    if ((byteSize > 0) && (byteSize <= defaultBuffer)) {
      chunkSize = byteSize;
    }
    ByteArrayOutputStream result = new ByteArrayOutputStream((byteSize < 0) ? chunkSize
        : byteSize);
    byte[] buffer = new byte[chunkSize];
    int length;
    // byteSize never limits the read, and the loop runs until end of stream.
    while ((length = is.read(buffer)) >= 0) {
      result.write(buffer, 0, length);
    }

    return result.toByteArray();
  }

  public static boolean writeCacheDataAsBytes(Context context, String fileName, byte[] data)
      throws IOException {
    OutputStream os = null;
    boolean successfullyUpdated = false;
    try {
      // A null stream means neither location accepted writes, and the method then returns false.
      os = getCacheFileOutputStream(context, fileName);
      if (os != null) {
        os.write(data);
        successfullyUpdated = true;
      }
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (Throwable e) {
          // ignore
        }
      }
    }

    return successfullyUpdated;
  }
}
