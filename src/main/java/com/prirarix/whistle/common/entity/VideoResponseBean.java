package com.prirarix.whistle.common.entity;

/**
 * Reply of one chunk of a video upload; only the envelope's status is read.
 */
public class VideoResponseBean {
}
