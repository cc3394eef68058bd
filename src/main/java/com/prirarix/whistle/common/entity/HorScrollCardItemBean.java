package com.prirarix.whistle.common.entity;

/**
 * An item of a horizontally scrolling card (template 3).
 */
public class HorScrollCardItemBean {
}
