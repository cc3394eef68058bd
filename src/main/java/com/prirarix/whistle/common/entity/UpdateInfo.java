package com.prirarix.whistle.common.entity;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Reply of userVersionOpt: the newest client version, where to get it and whether it must be
 * installed.
 */
public class UpdateInfo {

    private String version;
    private String url;
    private String md5;
    /** what is new, shown in the update dialog */
    private String msg;
    /** size of the package in bytes */
    private long file_size;
    /** 1 when the update cannot be skipped */
    private int force_update;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public String getMsg() {
        return msg;
    }

    public long getFile_size() {
        return file_size;
    }

    /**
     * Only 1 forces the update; a missing force_update reads as 0.
     */
    public boolean forceUpdate() {
        return force_update == 1;
    }

    /**
     * True when the offered version is newer than the installed one, compared part by part as
     * numbers, so "2.10.0" is newer than "2.9.3".
     */
    public boolean needUpdate() {
        String installed = WhistleUtils.getVersionName(WhistleApplication.getInstance2());
        // A missing version on either side gives false, so no update is offered.
        if (version == null || installed == null) {
            return false;
        }
        String[] offered = version.trim().split("\\.");
        String[] current = installed.trim().split("\\.");
        // The shorter version is padded with zeros, so "2.1" against "2.1.0" is equal and gives
        // false.
        for (int i = 0; i < Math.max(offered.length, current.length); i++) {
            int a = i < offered.length ? parsePart(offered[i]) : 0;
            int b = i < current.length ? parsePart(current[i]) : 0;
            if (a != b) {
                // The first part that differs decides; later parts are not compared.
                return a > b;
            }
        }
        return false;
    }

    /**
     * The leading digits of a version part, e.g. 3 for "3-beta"; 0 when there are none.
     */
    private static int parsePart(String part) {
        int value = 0;
        // Stops at the first non-digit, so "3-beta" gives 3 and "beta" gives 0. A part of ten or
        // more digits can overflow int.
        for (int i = 0; i < part.length() && Character.isDigit(part.charAt(i)); i++) {
            value = value * 10 + (part.charAt(i) - '0');
        }
        return value;
    }
}
