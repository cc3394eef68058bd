package com.prirarix.whistle.common.db;

import android.content.Context;
import android.content.ContextWrapper;

import com.prirarix.whistle.common.utils.WhistleUtils;

import java.io.File;

/**
 * Context that keeps databases in a directory of the app root (for example "/user/&lt;jid&gt;")
 * instead of the private databases directory.
 */
public class UserDbContext extends ContextWrapper {
    private final String subDir;

    public UserDbContext(Context base, String subDir) {
        super(base);
        this.subDir = subDir;
    }

    @Override
    public File getDatabasePath(String name) {
        // subDir is appended as it is, so it has to start with a separator.
        File dir = new File(WhistleUtils.getAppRootPath() + subDir);
        if (!dir.exists()) {
            // Created on demand, so the open helper can create the database file in it.
            dir.mkdirs();
        }
        return new File(dir, name);
    }
}
