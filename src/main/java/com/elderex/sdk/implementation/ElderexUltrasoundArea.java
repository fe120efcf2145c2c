/*
 * Concrete ultrasound area. It marks itself with type key "U" so it pairs with the ultrasound
 * manager, reports 0.20 as its required reliability, and finds its manager through the shared SDK
 * instance.
 */
package com.elderex.sdk.implementation;

import java.util.List;

public class ElderexUltrasoundArea extends ElderexArea implements com.elderex.sdk.ElderexUltrasoundArea {

	private static final long serialVersionUID = 1L;
	
	private List<Byte> expectedCodeBytes = null;
	/**
	 * Returned by requiredReliability(); nothing shown here changes it from 0.20.
	 */
	private double reliabilityThreshold = 0.20;
	
	@Override
	public List<Byte> expectedCode() {
		return null;
	}

	@Override
	public double requiredReliability() {
		return reliabilityThreshold;
	}

	@Override
	public final String typeKey() {
		// Same key as ElderexUltrasoundManager.managerKey().
		return "U";
	}

	/**
	 * Looks up the manager on each call through the shared SDK instance.
	 */
	@Override
	public final ElderexAreaManager areaManager() throws Exception {
		return ElderexSDK.getSharedInstance().getUltrasoundManager();
	}
}
