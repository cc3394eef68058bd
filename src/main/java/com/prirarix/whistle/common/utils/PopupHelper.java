package com.prirarix.whistle.common.utils;

/**
 * Holds no members itself.
 */
final public class PopupHelper {
}
