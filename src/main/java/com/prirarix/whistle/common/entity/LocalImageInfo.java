package com.prirarix.whistle.common.entity;

/**
 * A picture (fileType 1) or video (fileType 2) on the device, as the picker lists it. Two infos
 * with the same path are the same file; the newest comes first.
 */
public class LocalImageInfo implements Comparable<LocalImageInfo> {
    public String imageId;
    public String imagePath;
    public String thumbnailPath;
    public String name;
    public long size;
    /** last change as MediaStore or File reports it */
    public String dateModified;
    public int fileType;
    /** length of a video, in milliseconds */
    public long videoTime;
    public boolean isSelected;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Infos with a null path are never equal, not even to themselves; id and fileType play no
        // part.
        return o instanceof LocalImageInfo && imagePath != null && imagePath.equals(((LocalImageInfo) o).imagePath);
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0.
        return imagePath == null ? 0 : imagePath.hashCode();
    }

    @Override
    public int compareTo(LocalImageInfo another) {
        long mine = modifiedTime();
        long theirs = another.modifiedTime();
        // Newest first: time 200 sorts before 100. Equal times compare 0 even for different paths,
        // unlike equals.
        return mine == theirs ? 0 : (mine > theirs ? -1 : 1);
    }

    private long modifiedTime() {
        try {
            return Long.parseLong(dateModified);
        } catch (NumberFormatException e) {
            // Null or non-numeric text counts as 0, so such files sort last.
            return 0;
        }
    }
}
