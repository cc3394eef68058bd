package com.prirarix.whistle.common.entity;

/**
 * An app of an app card (template 7).
 */
public class AppCardItemBean {
}
