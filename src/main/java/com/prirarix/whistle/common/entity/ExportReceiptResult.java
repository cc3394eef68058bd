package com.prirarix.whistle.common.entity;

/**
 * Reply of sendReceiptToUser (the answers of a notice mailed as a sheet); nothing of it is read.
 */
public class ExportReceiptResult {
}
