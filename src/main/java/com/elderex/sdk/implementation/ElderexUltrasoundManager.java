/*
 * Runs ultrasound areas on top of the shared area-manager base. Area callbacks are checked against
 * the concrete ultrasound area type, and accepted enter and exit events go to the delegate after
 * the base bookkeeping. Start and stop check the inherited monitoring flag, so repeat calls do
 * nothing. Listening settings and tuning values sit in plain fields, which the one-call listening
 * method fills before starting. The area engine is built by reflection on first use and cached,
 * with a request task whose responses are dropped.
 */
package com.elderex.sdk.implementation;

import android.content.Context;
import android.location.Location;

import com.android.volley.VolleyError;
import com.elderex.sdk.ElderexUltrasoundDelegate;
import com.elderex.sdk.obfuscated.AreaRequestTask;
import com.elderex.sdk.obfuscated.ReflectiveLoader;
import com.elderex.sdk.obfuscated.ResponseListener;

import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class ElderexUltrasoundManager extends ElderexAreaManager implements com.elderex.sdk.ElderexUltrasoundManager {

	private ElderexUltrasoundDelegate ultrasoundDelegate;

	/**
	 * All of these start at zero, the Java field default, until their setters run; nothing in this
	 * class reads them.
	 */
	private long samplingRate;
	private long codeLength;
	private long carrierFrequency;
	private long fastScanMode;
	private long allowNotReliable;
	private double carrierThreshold;
	
	/**
	 * Filled together by startListeningForDurationWithinPeriodWithMinimumReliability before it
	 * calls start.
	 */
	private long listeningDuration;
	private long period;
	private double minimumReliability;
	
	/**
	 * Null until the first successful areaEngine() call, then reused for every later call.
	 */
	private Object cachedEngine;
	
	@Override
	public Location currentPosition() {
		return null;
	}

	@Override
	public List<com.elderex.sdk.ElderexArea> areas() {
		return null;
	}

	@Override
	public boolean areaIsMonitored(com.elderex.sdk.ElderexArea area) {
		return false;
	}

	/**
	 * Any area that is not the concrete ultrasound area is reported inactive without asking the
	 * base class.
	 */
	@Override
	public boolean areaIsActive(com.elderex.sdk.ElderexArea area) {
		if (!(area instanceof ElderexUltrasoundArea)) {
			return false;
		}
		
		return super.areaIsActive(area);
	}
	
	/**
	 * When already monitoring, this returns null at once and the base start is not called again.
	 * When the base start returns an error, that error is returned and the monitoring flag stays
	 * unset, so a later call tries again.
	 */
	@Override
	public Error start(Context mContext) {
		if (!isMonitoring()) {
			Error e = super.start(mContext);
			if (e != null) {
				return e;
			}
			monitoring = (e == null);
		}
		return null;
	}
	
	/**
	 * Same guard as start: only a monitoring manager calls the base stop and clears the flag, so a
	 * second stop does nothing.
	 */
	@Override
	public void stop(Context mContext) {
		if (isMonitoring()) {
			super.stop(mContext);
			monitoring = false;
		}
	}

	@Override
	public void setUltrasoundDelegate(ElderexUltrasoundDelegate ultrasoundDelegate) {
		this.ultrasoundDelegate = ultrasoundDelegate;
	}

	@Override
	public ElderexUltrasoundDelegate ultrasoundDelegate() {
		return ultrasoundDelegate;
	}

	@Override
	public long remainingTime() {
		return 0;
	}

	@Override
	public boolean isListening() {
		return false;
	}

	/**
	 * Must match ElderexUltrasoundArea.typeKey(), which also returns "U".
	 */
	@Override
	protected String managerKey() {
		return "U";
	}

	@Override
	protected final String areaTypeName() {
		return "ultrasound";
	}

	@Override
	public String elderexApiEntityPath() {
		return "/u_ultrasound.json?";
	}

	/**
	 * Areas of another type get false and reach neither the base handling nor the delegate.
	 * Ultrasound areas get the base handling first, then the delegate, and return true.
	 */
	@Override
	protected final boolean onAreaEntered(ElderexArea area) {
		if (!(area instanceof ElderexUltrasoundArea)) {
			return false;
		}
		
		super.onAreaEntered(area);
		tellDelegateAreaEntered(area);
		
		return true;
	}

	/**
	 * Same order as onAreaEntered: base bookkeeping first, then the delegate, and true only for
	 * ultrasound areas.
	 */
	@Override
	protected final boolean onAreaExited(ElderexArea area) {
		if (!(area instanceof ElderexUltrasoundArea)) {
			return false;
		}
		
		super.onAreaExited(area);
		tellDelegateAreaExited(area);
		
		return true;
	}

	/**
	 * Listener that drops both responses and errors; it is given to the request task built in
	 * areaEngine(), so that task reports nothing back here.
	 */
	public static final class NoOpCallback implements ResponseListener {

		@Override
		public final void onResponse(JSONObject response) throws Exception {
			// No-op
		}

		@Override
		public final void onError(VolleyError volleyError, String urlNotUsedButRequiredByInterface) {
			// No-op
		}
		
	}

	@Override
	protected final Object areaEngine() {
		if (cachedEngine == null) {
			// The task uses the base class's mContext field, so the engine is tied to whatever
			// context that field holds at first use.
			AreaRequestTask task = new AreaRequestTask(mContext, this, new NoOpCallback());
			
			try {
				// Loads a class by name and calls its constructor taking (ElderexAreaManager,
				// AreaRequestTask, String), passing this manager, the task and the label
				// "UltrasoundArea".
				cachedEngine = ReflectiveLoader.load("com.elderex.sdk.obfuscated.D")
						.getDeclaredConstructor(ElderexAreaManager.class, AreaRequestTask.class, String.class)
						.newInstance(new Object[] { this, task, "UltrasoundArea" });
			} catch (Throwable e) {
				// Rethrows the cause of the caught throwable without wrapping it. When the
				// constructor itself fails, newInstance wraps the exception in
				// InvocationTargetException, so the cause is the exception from inside the
				// constructor. cachedEngine stays null, so the next call tries again.
				throw sneakyThrow(e.getCause());
			}
		}
		
		return cachedEngine;
	}

	@Override
	protected final String startMonitoringAction() {
		return "com.elderex.sdk.service.ElderexService.action.START_MONITORING_ULTRASOUND";
	}

	@Override
	protected final String monitoringAction() {
		return "com.elderex.sdk.service.ElderexService.action.START_MONITORING_ULTRASOUND";
	}

	@Override
	public void startMonitoring() {
		super.startMonitoring();
	}

	@Override
	public void stopMonitoring() {
		super.stopMonitoring();
	}

	@Override
	public void receivedNewAreas() {
		// No-op
	}

	@Override
	public long samplingRate() {
		return samplingRate;
	}

	@Override
	public void setSamplingRate(long samplingRate) {
		this.samplingRate = samplingRate;
	}

	@Override
	public long codeLength() {
		return codeLength;
	}

	@Override
	public void setCodeLength(long codeLength) {
		this.codeLength = codeLength;
	}

	@Override
	public long carrierFrequency() {
		return carrierFrequency;
	}

	@Override
	public void setCarrierFrequency(long carrierFrequency) {
		this.carrierFrequency = carrierFrequency;
	}

	@Override
	public long fastScanMode() {
		return fastScanMode;
	}

	@Override
	public void setFastScanMode(long fastScanMode) {
		this.fastScanMode = fastScanMode;
	}

	@Override
	public long allowNotReliable() {
		return allowNotReliable;
	}

	@Override
	public void setAllowNotReliable(long allowNotReliable) {
		this.allowNotReliable = allowNotReliable;
	}

	@Override
	public double carrierThreshold() {
		return carrierThreshold;
	}

	@Override
	public void setCarrierThreshold(double carrierThreshold) {
		this.carrierThreshold = carrierThreshold;
	}

	@Override
	public long listeningDuration() {
		return listeningDuration;
	}

	@Override
	public void setListeningDuration(long listeningDuration) {
		this.listeningDuration = listeningDuration;
	}

	@Override
	public long period() {
		return period;
	}

	@Override
	public void setPeriod(long period) {
		this.period = period;
	}

	@Override
	public double minimumReliability() {
		return minimumReliability;
	}

	@Override
	public void setMinimumReliability(double minimumReliability) {
		this.minimumReliability = minimumReliability;
	}

	@Override
	public void expectAreaAtURL(URL areaURL) {
	}

	/**
	 * Example: a call with duration 5000, period 60000 and factor 0.3 on a manager that is already
	 * monitoring stores all three values and returns null without restarting. Start in this class
	 * reads none of these values.
	 */
	@Override
	public Error startListeningForDurationWithinPeriodWithMinimumReliability(
			Context context, final long duration, final long period, final double minimumReliabilityFactor) {
		setListeningDuration(duration);
		setPeriod(period);
		setMinimumReliability(minimumReliabilityFactor);
		return start(context);
	}

	@Override
	public Error error() {
		return null;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, so the throwable is thrown as is even
		// when it is a checked exception. The RuntimeException return type lets callers write
		// "throw sneakyThrow(...)", which tells the compiler the method ends there.
		throw (T) thrown;
	}
}
