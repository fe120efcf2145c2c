package com.elderex.sdk.obfuscated;

/**
 * Unchecked; the parsers wrap Gson's JsonParseException in it.
 */
public final class ResponseParseException extends RuntimeException {

    private static final long serialVersionUID = 4405627134795325061L;

    public ResponseParseException(Throwable cause) {
        super(cause);
    }
}
