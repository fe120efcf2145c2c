package com.elderex.sdk.obfuscated;

/**
 * Unchecked; the parsers wrap Gson's JsonParseException in it.
 */
public final class JsonParseException2 extends RuntimeException {

    private static final long serialVersionUID = 4405627134795325061L;

    public JsonParseException2(Throwable cause) {
        super(cause);
    }
}
