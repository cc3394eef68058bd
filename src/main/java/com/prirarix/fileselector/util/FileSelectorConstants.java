package com.prirarix.fileselector.util;

import java.util.Arrays;
import java.util.List;

/**
 * The extras the file selector is started with and answers with, and the extensions of each kind
 * of file it counts.
 */
public final class FileSelectorConstants {
    /**
     * The class name of the activity that starts the selector; the result is addressed to it.
     */
    public static final String EXTRA_SOURCE_CLASS = "extra_source_class";
    /**
     * Paths chosen before, shown as selected.
     */
    public static final String EXTRA_SELECTED_PATHS = "extra_selected_paths";
    /**
     * The chosen paths, in the result.
     */
    public static final String EXTRA_RESULT_PATHS = "extra_result_paths";
    /**
     * One file only: a tap on a file picks it and returns at once.
     */
    public static final String EXTRA_SINGLE_CHOICE = "extra_single_choice";
    /**
     * The largest file that may be picked, in MB.
     */
    public static final String EXTRA_SIZE_LIMIT = "extra_size_limit";
    /**
     * The extensions that may be picked; when absent or empty, every supported one.
     */
    public static final String EXTRA_TYPE_LIMIT = "extra_type_limit";
    /**
     * Any file may be picked, whatever its type or size.
     */
    public static final String EXTRA_MULTI_MODE = "extra_multi_mode";
    /**
     * Opens the directory browser at once instead of the counts of the scanned documents.
     */
    public static final String EXTRA_SINGLE_TYPE_MODE = "extra_single_type_mode";

    /**
     * The position in the caller's list that a chosen folder is for; given back with the folder.
     */
    public static final String LIST_POS = "list_pos";
    /**
     * The chosen folder, in the directory browser's result.
     */
    public static final String SELECTED_PATH = "selected_path";
    /**
     * The path of the directory browser's first crumb, the list of the storage roots.
     */
    public static final String ROOT = "rootPath";

    /**
     * What the selector's goBack answers when the directory browser is all it shows, so leaving
     * the browser leaves the selector.
     */
    public static final int TOSELECTFROMDIR = 1;

    /**
     * Extensions are lower case and without the dot, because FileUtils lowercases a file's
     * extension before looking it up. These Arrays.asList lists are fixed-size: adding to them
     * throws, so they are copied before they are merged.
     */
    public static final List<String> WORD_TYPES = Arrays.asList("doc", "docx", "wps");
    public static final List<String> EXCEL_TYPES = Arrays.asList("xls", "xlsx");
    public static final List<String> PPT_TYPES = Arrays.asList("ppt", "pptx");
    public static final List<String> PDF_TYPES = Arrays.asList("pdf");
    /**
     * Archives count as documents: they are scanned and counted with the office files.
     */
    public static final List<String> ZIP_TYPES = Arrays.asList("zip", "rar", "7z");
    /**
     * Pictures, sound and video, which open in the system's own viewers.
     */
    public static final List<String> MEDIA_FILE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp",
            "mp3", "wav", "amr", "mp4", "3gp", "avi", "mov");

    /**
     * Holds constants only and is never instantiated.
     */
    private FileSelectorConstants() {
    }
}
