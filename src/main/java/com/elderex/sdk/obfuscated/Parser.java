package com.elderex.sdk.obfuscated;

/**
 * Generic interface for configuration parser
 */
public interface Parser<T> {
	
	/**
	 * Parses a JSON string and return an object holding the representation of the passed JSON.
	 * @param input JSON text
	 * @return the parsed object
	 * @throws ParsingException
	 */
	public abstract T parse( String input ) throws ParsingException;
}
