/*
 * Ultrasound area contract: the code to expect and the reliability it requires.
 */
package com.elderex.sdk;

import java.util.List;

public interface ElderexUltrasoundArea extends ElderexArea {

	public abstract List<Byte> expectedCode();
	
	public abstract double requiredReliability();
}
