package com.prirarix.whistle.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder of pictures and videos on the device.
 */
public class AlbumInfo {
    public String id;
    public String albumName;
    public int count;
    public int videoCount;
    /**
     * The lists start empty rather than null, so items can be added at once.
     */
    public List<LocalImageInfo> imageList = new ArrayList<>();
    public List<LocalImageInfo> videoList = new ArrayList<>();
}
