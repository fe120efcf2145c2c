package com.elderex.sdk;

import java.util.List;

public interface ElderexUltrasound {

	public abstract ElderexUltrasoundArea area();
	
	public abstract double reliability();

	/**
	 * Same element type as ElderexUltrasoundArea.expectedCode(), so the two lists compare element by
	 * element with equals.
	 */
	public abstract List<Byte> detectedCode();
}
