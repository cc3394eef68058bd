package com.prirarix.whistle.common.entity;

/**
 * A row of a text card (template 1).
 */
public class TextCardItemBean {
}
