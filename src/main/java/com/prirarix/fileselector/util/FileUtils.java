package com.prirarix.fileselector.util;

import android.Manifest;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.prirarix.baselib.permission.PermissionUtils;
import com.prirarix.fileselector.bean.FileItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Scanning the storage for documents, and turning paths into the selector's items.
 */
public final class FileUtils {
    private static final int STORAGE_PERMISSION_REQUEST = 1633;
    /**
     * How many scan tasks run at the same time.
     */
    private static final int BATCH_SIZE = 4;
    /**
     * Longer names are cut short in titles and the path bar.
     */
    private static final int MAX_NAME_LENGTH = 12;
    /**
     * Top-level folders of app data, photos and media, where no documents are looked for.
     */
    private static final List<String> IGNORED_DIRECTORIES = Arrays.asList("Android", "DCIM", "Pictures", "Movies", "Music");
    /**
     * The extensions of the documents the selector counts, of all kinds.
     */
    private static final List<String> DOCUMENT_TYPES = new ArrayList<>();

    static {
        // Filled once when the class loads. A new kind of document has to be added both here and
        // in parseExtensions.
        DOCUMENT_TYPES.addAll(FileSelectorConstants.WORD_TYPES);
        DOCUMENT_TYPES.addAll(FileSelectorConstants.EXCEL_TYPES);
        DOCUMENT_TYPES.addAll(FileSelectorConstants.PPT_TYPES);
        DOCUMENT_TYPES.addAll(FileSelectorConstants.PDF_TYPES);
        DOCUMENT_TYPES.addAll(FileSelectorConstants.ZIP_TYPES);
    }

    /**
     * Accepts the folders that are not hidden and the documents the selector counts.
     */
    public static final FileFilter DOCUMENT_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Hidden entries (names starting with a dot) are rejected, folders included, so
            // nothing inside a hidden folder is ever scanned.
            if (file.isHidden()) {
                return false;
            }
            // The extension is lowercased before the lookup, so "Report.PDF" counts as a pdf.
            return file.isDirectory() || DOCUMENT_TYPES.contains(
                    com.prirarix.whistle.common.utils.FileUtils.getFileExtension(file.getName()).toLowerCase());
        }
    };

    private FileUtils() {
    }

    /**
     * The class of that name, or null when there is none.
     */
    public static Class<?> getClassByName(String className) {
        // A missing class gives null; Errors such as a failing static initializer are not caught
        // and still propagate.
        try {
            return Class.forName(className);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The item for a file, or null when the path is not a file (any more).
     */
    public static FileItem toFileItem(String path) {
        File file = new File(path);
        // Folders also fail isFile, so a folder path gives null just like a deleted file.
        if (!file.isFile()) {
            return null;
        }
        FileItem item = new FileItem();
        item.path = path;
        item.name = file.getName();
        item.isFile = true;
        // Size in bytes.
        item.size = file.length();
        item.extension = com.prirarix.whistle.common.utils.FileUtils.getFileExtension(item.name);
        // Every item built here is selectable; the type and size limits are not checked at this
        // point.
        applyFileType(item, item.extension);
        return item;
    }

    /**
     * Gives a file item the icon of its type and makes it selectable.
     */
    public static void applyFileType(FileItem item, String extension) {
        item.iconResId = com.prirarix.whistle.common.utils.FileUtils.getFileIcon(extension);
        item.selectable = true;
    }

    /**
     * Asks for the storage permission through the fragment, whose onRequestPermissionsResult gets
     * the answer under request code 1633; does nothing when it is granted.
     */
    public static void requestStoragePermission(Fragment fragment) {
        if (!PermissionUtils.isGranted(fragment.getContext())) {
            // The fragment's own requestPermissions, so the answer goes to the fragment and not to
            // its activity.
            fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
    }

    /**
     * Matches the bare folder name exactly, case included, so "dcim" is not ignored.
     */
    public static boolean isIgnoredDirectory(String name) {
        return IGNORED_DIRECTORIES.contains(name);
    }

    /**
     * Adds the paths of all documents under the folder, at any depth, to paths.
     */
    public static void collectFiles(String path, Set<String> paths) {
        // listFiles gives null when the path is not a readable folder; then nothing is added.
        File[] files = new File(path).listFiles(DOCUMENT_FILTER);
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collectFiles(file.getPath(), paths);
            } else {
                // paths is a Set, so a file reached twice is kept once.
                paths.add(file.getPath());
            }
        }
    }

    /**
     * Adds the paths found under dir to known, and drops from known the paths under dir whose
     * file is gone. Returns whether known changed.
     */
    public static boolean mergePaths(Set<String> found, Set<String> known, String dir) {
        boolean changed = false;
        // known is locked for the whole check-and-add, so scan tasks merging into the same set
        // take turns. Code iterating known should hold the same lock.
        synchronized (known) {
            Iterator<String> iterator = known.iterator();
            while (iterator.hasNext()) {
                String path = iterator.next();
                // The separator after dir keeps "/a/b" from matching "/a/bc/x". Only paths under
                // this task's dir are checked, so other tasks' results are left alone.
                if (path.startsWith(dir + File.separator) && !new File(path).exists()) {
                    iterator.remove();
                    changed = true;
                }
            }
            // addAll is true only when a path was new, so paths found again do not count as a
            // change.
            if (known.addAll(found)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The phone's own storage.
     */
    public static String getRootPath() {
        // The primary shared storage.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Cuts the list into batches of at most four, in order.
     */
    public static <T> List<List<T>> splitIntoBatches(List<T> list) {
        List<List<T>> batches = new ArrayList<>();
        // For example, 10 items give batches of 4, 4 and 2, and an empty list gives no batches.
        for (int i = 0; i < list.size(); i += BATCH_SIZE) {
            // Copied because subList is a view; the batch then does not depend on later changes to
            // the source list.
            batches.add(new ArrayList<>(list.subList(i, Math.min(i + BATCH_SIZE, list.size()))));
        }
        return batches;
    }

    /**
     * The extensions of the files that may be attached: documents, pictures, sound and video.
     */
    public static List<String> getSupportedExtensions() {
        // A new list on each call, so callers may change it.
        List<String> extensions = new ArrayList<>(DOCUMENT_TYPES);
        extensions.addAll(FileSelectorConstants.MEDIA_FILE_TYPES);
        return extensions;
    }

    /**
     * The extensions of a kind of document ("word", "excel", "ppt", "pdf" or "zip"), or null for
     * any other kind, which means no filter.
     */
    public static List<String> parseExtensions(String type) {
        // The match is exact and case-sensitive: "Word" and null both give null.
        if ("word".equals(type)) {
            return FileSelectorConstants.WORD_TYPES;
        } else if ("excel".equals(type)) {
            return FileSelectorConstants.EXCEL_TYPES;
        } else if ("ppt".equals(type)) {
            return FileSelectorConstants.PPT_TYPES;
        } else if ("pdf".equals(type)) {
            return FileSelectorConstants.PDF_TYPES;
        } else if ("zip".equals(type)) {
            return FileSelectorConstants.ZIP_TYPES;
        }
        return null;
    }

    /**
     * The name, cut to its first ten characters and "..." when longer than twelve.
     */
    public static String formatName(String name) {
        // For example, "quarterly_report.pdf" (20 characters) becomes "quarterly_..." (13
        // characters). A name of exactly twelve is kept whole.
        if (name.length() > MAX_NAME_LENGTH) {
            return name.substring(0, MAX_NAME_LENGTH - 2) + "...";
        }
        return name;
    }
}
