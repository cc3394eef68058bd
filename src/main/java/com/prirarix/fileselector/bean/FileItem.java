package com.prirarix.fileselector.bean;

/**
 * One row of the selector's lists: a file or a folder, and whether it is selected. An item with
 * no path stands for the divider between folders and files.
 */
public class FileItem {
    /**
     * Null for the divider row.
     */
    public String path;
    public String name;
    public String extension;
    public long size;
    public boolean isDirectory;
    public boolean isFile;
    /**
     * The check state, shared by every list that shows this item.
     */
    public boolean selected;
    public boolean selectable;
    public int iconResId;
}
