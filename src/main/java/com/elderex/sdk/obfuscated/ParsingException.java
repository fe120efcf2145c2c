/*
 * Checked exception with no message, declared by Parser.parse implementations.
 */
package com.elderex.sdk.obfuscated;

public final class ParsingException extends Exception {
	private static final long serialVersionUID = 1L;
}
