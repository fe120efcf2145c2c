/*
 * Concrete class behind the public ultrasound interface; its area, reliability and detected-code
 * accessors return null, zero and null.
 */
package com.elderex.sdk.implementation;

import java.util.List;

public class ElderexUltrasound implements com.elderex.sdk.ElderexUltrasound {

	@Override
	public com.elderex.sdk.ElderexUltrasoundArea area() {
		return null;
	}

	@Override
	public double reliability() {
		return 0;
	}

	@Override
	public List<Byte> detectedCode() {
		return null;
	}
}
