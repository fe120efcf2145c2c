/*
 * Common contract for turning a JSON string into a typed response object.
 */
package com.elderex.sdk.obfuscated;

public interface ResponseParser<T> {
    T parse(String json) throws ResponseParseException;
}
