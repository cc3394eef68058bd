/*
 * Describes one attachment of a notice, and can be copied with clone.
 */
package com.prirarix.whistle.common.entity;

/**
 * An attachment of a notice: its name, download path, size in bytes and type (the extension).
 */
public class NoticeFileInfo implements Cloneable {

    private String name;
    private String path;
    private long size;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy. The fields are Strings and a long, so the copy's
            // values stand on their own, and a setter on one copy does not touch the other.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable; the error only marks that case.
            throw new AssertionError(e);
        }
    }
}
