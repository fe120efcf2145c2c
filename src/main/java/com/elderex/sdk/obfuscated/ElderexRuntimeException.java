/*
 * Unchecked exception carrying only a message, so callers need not declare it in throws clauses.
 */
package com.elderex.sdk.obfuscated;

public final class ElderexRuntimeException extends RuntimeException {
 
	private static final long serialVersionUID = 2242747823097637729L;

	public ElderexRuntimeException(String message) {
	    super(message);
	  }
	  
	}
