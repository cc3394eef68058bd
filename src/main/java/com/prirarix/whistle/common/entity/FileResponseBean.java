package com.prirarix.whistle.common.entity;

/**
 * Reply of a file upload: where the file now is, as a full URL (file_url) or as a path under the
 * download server (uri).
 */
public class FileResponseBean {

    private String file_url;
    /**
     * A path, not a URL; it needs the download server in front before opening.
     */
    private String uri;

    public String getFile_url() {
        return file_url;
    }

    public String getUri() {
        return uri;
    }
}
