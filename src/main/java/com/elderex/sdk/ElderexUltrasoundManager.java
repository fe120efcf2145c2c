/*
 * Public contract for ultrasound listening. It holds a delegate, tuning values in getter and
 * setter pairs, and the listening duration, period and minimum reliability. One call sets those
 * last three and starts listening for a given context, returning an error or null.
 */
package com.elderex.sdk;

import android.content.Context;

import java.net.URL;

public interface ElderexUltrasoundManager extends ElderexAreaManager {

	public abstract void setUltrasoundDelegate(ElderexUltrasoundDelegate ultrasoundDelegate);
	public abstract ElderexUltrasoundDelegate ultrasoundDelegate();
	
	public abstract long remainingTime();
	
	public abstract boolean isListening();
	
	/**
	 * In the implementation each setter stores its value as given, with no range check, and the
	 * getter returns it unchanged.
	 */
	public abstract long samplingRate();
	public abstract void setSamplingRate(long samplingRate);
	public abstract long codeLength();
	public abstract void setCodeLength(long codeLength);
	public abstract long carrierFrequency();
	public abstract void setCarrierFrequency(long carrierFrequency);
	public abstract long fastScanMode();
	public abstract void setFastScanMode(long fastScanMode);
	public abstract long allowNotReliable();
	public abstract void setAllowNotReliable(long allowNotReliable);
	public abstract double carrierThreshold();
	public abstract void setCarrierThreshold(double carrierThreshold);
	
	public abstract long listeningDuration();
	public abstract void setListeningDuration(long listeningDuration);
	public abstract long period();
	public abstract void setPeriod(long period);
	public abstract double minimumReliability();
	public abstract void setMinimumReliability(double minimumReliability);

	public abstract Error error();

	public abstract void expectAreaAtURL(URL areaURL);

	/**
	 * The implementation passes the three values to the matching setters first and then starts, so
	 * the getters show them even when an error comes back.
	 */
	public abstract Error startListeningForDurationWithinPeriodWithMinimumReliability(
			Context context, final long duration, final long period, final double minimumReliabilityFactor);
}
