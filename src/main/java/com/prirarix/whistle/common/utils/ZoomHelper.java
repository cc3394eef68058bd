package com.prirarix.whistle.common.utils;

/**
 * Keeps a zoom between an image's base scale and four times that, so a zoomed image can neither
 * shrink below where it started nor grow without end.
 */
public class ZoomHelper {

    private static final float MAX_ZOOM = 4.0f;

    /**
     * Example: a baseScale of 1.5 allows 1.5 to 6.0, so a scale of 8 returns 6.0 and 1.0 returns
     * 1.5.
     */
    public float clamp(float scale, float baseScale) {
        return Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, scale));
    }
}
