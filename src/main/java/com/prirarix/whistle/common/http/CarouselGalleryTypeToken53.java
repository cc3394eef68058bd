/*
 * Gson type token that describes DataObject<GetCarouselGalleryResultBean>, with the generic
 * argument kept through getType().
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.GetCarouselGalleryResultBean;

public final class CarouselGalleryTypeToken53 extends TypeToken<DataObject<GetCarouselGalleryResultBean>> {
}
