/*
 * Holds a private raw HashMap, empty when the instance is created.
 */
package com.elderex.sdk.obfuscated;

import java.util.HashMap;

public final class ObjectRegistry {

    private HashMap entries = new HashMap();

    public ObjectRegistry() {
    }
}
