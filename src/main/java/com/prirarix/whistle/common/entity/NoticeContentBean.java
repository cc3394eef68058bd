/*
 * Holds the parsed body of a notice and hands its lists to the screens that show it. The getters
 * for message, rich_message, img_path and file create an empty list on their first call and keep
 * it, so a caller can add to the returned list and so change the bean. et_link has no such guard
 * and may return null.
 */
package com.prirarix.whistle.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a notice, sent as the JSON of msg_content: text paragraphs (or rich text), images,
 * attachments, links, an activity time and place, and the signature.
 */
public class NoticeContentBean {

    private List<String> message;
    private List<String> rich_message;
    private String rich_style;
    private List<String> img_path;
    private List<NoticeFileInfo> file;
    private List<String> et_link;
    /** activity time in milliseconds, 0 for none */
    private long time;
    private String location;
    private String signature;
    private String signatureTime;

    /**
     * The list getters never return null.
     */
    public List<String> getMessage() {
        if (message == null) {
            message = new ArrayList<>();
        }
        return message;
    }

    /**
     * Passing null is allowed: the next getMessage call replaces it with a new empty list.
     */
    public void setMessage(List<String> message) {
        this.message = message;
    }

    public List<String> getRich_message() {
        if (rich_message == null) {
            rich_message = new ArrayList<>();
        }
        return rich_message;
    }

    public String getRich_style() {
        return rich_style;
    }

    /**
     * Reads the field rather than the getter, so it creates no list. Null or empty gives false,
     * and calling getRich_message first still leaves it false because that list is empty.
     */
    public boolean isRichMessage() {
        return rich_message != null && !rich_message.isEmpty();
    }

    public List<String> getImg_path() {
        if (img_path == null) {
            img_path = new ArrayList<>();
        }
        return img_path;
    }

    public void setImg_path(List<String> img_path) {
        this.img_path = img_path;
    }

    public List<NoticeFileInfo> getFile() {
        if (file == null) {
            file = new ArrayList<>();
        }
        return file;
    }

    public void setFile(List<NoticeFileInfo> file) {
        this.file = file;
    }

    public List<String> getEt_link() {
        return et_link;
    }

    public void setEt_link(List<String> et_link) {
        this.et_link = et_link;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignatureTime() {
        return signatureTime;
    }

    public void setSignatureTime(String signatureTime) {
        this.signatureTime = signatureTime;
    }
}
