/*
 * Concrete ultrasound event built on the base event; both of its ultrasound accessors return null.
 */
package com.elderex.sdk.implementation;

public class ElderexUltrasoundEvent extends ElderexEvent implements com.elderex.sdk.ElderexUltrasoundEvent {

	@Override
	public com.elderex.sdk.ElderexUltrasound ultrasound() {
		return null;
	}

	@Override
	public com.elderex.sdk.ElderexUltrasoundArea ultrasoundArea() {
		return null;
	}
}
