package com.prirarix.whistle.common.entity;

/**
 * A row of a picture-and-text card (template 2).
 */
public class ImgTextCardItemBean {
}
