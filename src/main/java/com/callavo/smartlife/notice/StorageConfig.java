package com.callavo.smartlife.notice;

import android.os.Environment;

/**
 * Where the camera's pictures and recordings are kept on the phone. Both paths end in "/",
 * because callers append the file name directly. LocalFileManager creates the directory when it
 * first saves a file; a host may point these at another directory before that.
 */
public class StorageConfig {
    public static String dcimDirectoryAlt =
            Environment.getExternalStorageDirectory().getPath() + "/DCIM/SmartLife/";
    public static String dcimDirectory = dcimDirectoryAlt;
}
