package com.prirarix.baselib.util;

import android.content.Context;
import android.os.Environment;

import com.prirarix.baselib.BaseApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The writable storage roots the app can see when the primary external storage is not mounted:
 * the app's own external dirs, the first one primary and the others (SD cards) secondary.
 */
public final class StorageInfo {
    private static StorageInfo instance;

    public final List<String> primaryPaths = new ArrayList<>();
    public final List<String> secondaryPaths = new ArrayList<>();
    public String rootPath;

    private StorageInfo(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
                continue;
            }
            (i == 0 ? primaryPaths : secondaryPaths).add(dirs[i].getAbsolutePath());
        }
        if (!primaryPaths.isEmpty()) {
            rootPath = primaryPaths.get(0);
        } else if (!secondaryPaths.isEmpty()) {
            rootPath = secondaryPaths.get(0);
        } else {
            rootPath = context.getFilesDir().getAbsolutePath();
        }
    }

    public static synchronized StorageInfo getInstance() {
        if (instance == null) {
            instance = new StorageInfo(BaseApplication.getInstance());
        }
        return instance;
    }
}
