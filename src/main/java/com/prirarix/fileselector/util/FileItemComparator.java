/*
 * Sorts file items by name without regard to case, so "b.pdf" and "B.pdf" compare equal.
 */
package com.prirarix.fileselector.util;

import com.prirarix.fileselector.bean.FileItem;

import java.util.Comparator;

/**
 * Orders items by name, ignoring case.
 */
public class FileItemComparator implements Comparator<FileItem> {

    @Override
    public int compare(FileItem lhs, FileItem rhs) {
        return lhs.name.compareToIgnoreCase(rhs.name);
    }
}
