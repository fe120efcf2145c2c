package com.elderex.sdk;

import java.util.Collection;
import java.util.Map;

/**
 * properties() may return null. Callers use properties only when they are non-null and non-empty.
 */
public interface ElderexUser {
    /**
     * @return The ID of this user
     */
    String userId();

    /**
     * @return The Map of properties associated with this user (possibly null)
     */
    Map<String, String> properties();

    /**
     * @return The collection of tags associated with this object
     */
    Collection<String> tags();
}
