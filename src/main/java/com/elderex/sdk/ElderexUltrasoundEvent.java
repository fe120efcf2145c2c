/*
 * Event that carries the detected ultrasound and the ultrasound area it concerns.
 */
package com.elderex.sdk;

public interface ElderexUltrasoundEvent extends ElderexEvent {

	public abstract ElderexUltrasound ultrasound();
	public abstract ElderexUltrasoundArea ultrasoundArea();
}
