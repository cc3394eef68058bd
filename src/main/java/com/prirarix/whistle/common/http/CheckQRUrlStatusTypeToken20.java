package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.CheckQRUrlStatus;

public final class CheckQRUrlStatusTypeToken20 extends TypeToken<DataObject<CheckQRUrlStatus>> {
}
