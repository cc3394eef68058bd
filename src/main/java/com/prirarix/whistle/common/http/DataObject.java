package com.prirarix.whistle.common.http;

import com.prirarix.baselib.http.BaseDataObject;

/**
 * The reply envelope of the app server: {"errcode": int, "errmsg": string, "data": T}. Status 0
 * means success.
 */
public class DataObject<T> extends BaseDataObject<T> {
}
