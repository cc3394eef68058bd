package com.prirarix.whistle.common.manager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.annotations.Expose;

/**
 * Leaves out of the JSON the fields marked {@code @Expose(serialize = false)}, such as the links
 * from a receiver or filter back into the tree it was picked from; other fields are written.
 */
public class FilterExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
        Expose expose = fieldAttributes.getAnnotation(Expose.class);
        // Fields without @Expose are written. Only an explicit serialize = false leaves a field
        // out, whatever its deserialize setting.
        return expose != null && !expose.serialize();
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // No whole class is skipped; the choice is made field by field.
        return false;
    }
}
