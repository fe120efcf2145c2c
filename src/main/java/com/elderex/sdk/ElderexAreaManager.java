package com.elderex.sdk;

import android.location.Location;

import com.elderex.sdk.obfuscated.AreaManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for area managers.
 * 
 */
public class ElderexAreaManager {
	/**
	 * All public calls forward to this object. The beacon and geofence subclasses keep a second,
	 * typed reference to the same instance.
	 */
	private AreaManager implementation;
	
	/*
	 * Constructors
	 */
	
	/**
	 * Default constructor.
     *
     * @param managerImplementation Interface for areas service.
     */
	protected ElderexAreaManager(AreaManager managerImplementation) {
		implementation = managerImplementation;
	}
	
	/*
	 * Public methods
	 */
	
	/**
	 * Sets the delegate for receiving area object update callbacks.
     *
     * @param areaDelegate Object that conforms to ElderexAreaDelegate protocol that will be notified of update events.
     */
	public void setAreaDelegate(ElderexAreaDelegate areaDelegate) {
		// Stored on the shared implementation, so it replaces any earlier delegate. Only one
		// delegate receives the area callbacks.
		implementation.delegate = areaDelegate;
	}
	
	/**
	 * Returns the delegate for receiving area object update callbacks.
     *
     * @return Area delegate.
     */
	public ElderexAreaDelegate areaDelegate(){
		return implementation.delegate;
	}
	
	/**
	 * Starts the service.
     *
     * @return Service start result.
     */
	public boolean start() {
	    return implementation.startMonitoringService();
	}
	
	/**
	 * Stops the current service.
	 */
	public void stop() {
		implementation.stopMonitoringService();
	}

    /**
     * Returns the status of area service.
     *
     * @return If the service is currently running.
     */
	public boolean isMonitoring(){
		return implementation.monitoring;
	}
	
	/**
	 * Sets if notifications for rules should be delivered automatically.
     *
     * When the property is set to NO, the user notification can be delivered manually via
     * the notifyUserForEvent method of the area manager when needed.
     *
     * @param enable Flag to enable automatic user notification sending.
     */
	public void setEnableAutomaticUserNotificationSending(boolean enable){
		// The change is logged, then persisted as a preference under this key, which the getter
		// below reads back.
		this.implementation.sdk.writeDebugLog("elderex.ElderexAreaManager"+String.format("com.elderex.sdk.PREF_AUTO_USER_NOTIFICATION_SENDING_ENABLED: %s", enable ? "YES" : "NO"));
		implementation.setBooleanPreference("com.elderex.sdk.PREF_AUTO_USER_NOTIFICATION_SENDING_ENABLED", enable);
	}
	
	/**
	 * Returns if the delivering of notifications when rules are meant to be presented to the user is automatic.
     *
     * @return If automatic user notification sending is enabled.
     */
	public boolean automaticUserNotificationSendingIsEnabled(){
		// Defaults to true when the preference was never set.
		return implementation.getBooleanPreference("com.elderex.sdk.PREF_AUTO_USER_NOTIFICATION_SENDING_ENABLED", true);
	}
	
	/**
	 * Sets if reports of events for rules should be sent automatically to remote servers.
     *
     * @param enable Flag to enable automatic server notifications sending.
     */
	public void setEnableAutomaticServerNotificationSending(boolean enable){
		this.implementation.sdk.writeDebugLog("elderex.ElderexAreaManager"+String.format("com.elderex.sdk.PREF_AUTO_SERVER_NOTIFICATION_SENDING_ENABLED: %s", enable ? "YES" : "NO"));
		implementation.setBooleanPreference("com.elderex.sdk.PREF_AUTO_SERVER_NOTIFICATION_SENDING_ENABLED", enable);
	}
	
	/**
	 * Returns if reports about events for rules are sent automatically to remote servers.
     *
     * @return If automatic server notifications sending is enabled.
     */
	public boolean automaticServerNotificationSendingIsEnabled(){
		// Defaults to true when the preference was never set.
		return implementation.getBooleanPreference("com.elderex.sdk.PREF_AUTO_SERVER_NOTIFICATION_SENDING_ENABLED", true);
	}
	
	/**
	 * Sets if detailed debug messages should be generated.
     *
     * @param enable Flag to enable detailed debug messages logging.
     */
	public void setEnableTraceMessageLogging(boolean enable){
		// Kept both in the field and in a preference. The getter reads only the field.
		this.implementation.traceMessageLogging = enable;
		implementation.setBooleanPreference("traceMessageLoggingIsEnabled", enable);
	}
	
	/**
	 * Returns whether detailed debug messages are generated.
     *
     * @return If logging of detailed debug messages is enabled.
     */
	public boolean traceMessageLoggingIsEnabled(){
		return this.implementation.traceMessageLogging;
	}

    /**
     * Returns current position.
     *
     * @return Current position.
     */
	public Location currentPosition(){
		return implementation.lastLocation;
	}
	
	/**
	 * Returns the list of the areas that the manager has.
     *
     * @return Array of areas.
     */
	public List<ElderexArea> areas(){
		return implementation.getAreas();
	}
	
	/**
	 * Returns if the area is monitored.
     *
     * @param area The area to check.
     * @return If the area is monitored.
     */
	public boolean areaIsMonitored(ElderexArea area){
        return implementation.isAreaMonitored(area);
	}
	
	/**
	 * Returns if the area is active.
     *
     * @param area The area to check.
     * @return If the area is active.
     */
	public boolean areaIsActive(ElderexArea area){
        return implementation.isAreaActive(area);
	}
	
	/**
	 * Forces the user notification for an event.
     *
	 * @param event Event that triggers the user notification.
	 */
	public void notifyUserForEvent(ElderexEvent event){
		implementation.showEventNotification(event);
	}
	
	/**
	 * This will return the last known coordinates of the user.
     *
	 * @return  last known location.
	 */
	public Location getLastKnownPosition(){
		return implementation.getLastKnownLocation();
	}
	
	/**
	 * Adds a custom header for server notification sending.
     *
     * Null or empty keys and values are ignored. Call clearCustomHeadersForServerNotification to remove all of them.
     *
     * @param key   header key.
     * @param value header value.
     */
	public void addCustomHeaderForServerNotification(String key, String value){
        AreaManager areaManager = implementation;
        // Null or empty keys are dropped without notice.
        if(key == null || key.equals("")){
            return;
        }
        // Null or empty values are dropped the same way, so a header can never be stored with an
        // empty value.
        if(value == null || value.equals("")){
            return;
        }

        // The map is created when the first header is accepted.
        if(areaManager.customHeaders == null){
            areaManager.customHeaders = new HashMap<String, String>();
        }

        // Adding an existing key replaces its earlier value.
        areaManager.customHeaders.put(key, value);
	}
	
	/**
	 * This will return a map with CUSTOM headers added for notification sending.
     *
     * @return map with CUSTOM headers.
     */
	public Map<String, String> getCustomHeadersForServerNotification(){
		// Returns the live map, not a copy, so changes made by the caller reach the stored
		// headers. It is null until a header has been added.
		return implementation.customHeaders;
	}
	
	/**
	 * This will reset the CUSTOM headers properties added for notification sending.
     */
	public void clearCustomHeadersForServerNotification(){
        AreaManager areaManager = implementation;
        // Empties the map but keeps it. After a clear, the getter returns an empty map, not null.
        if(areaManager.customHeaders != null){
            areaManager.customHeaders.clear();
        }
	}
	
	/**
	 * Executes the default actions for an event.
     *
	 * @param event Event.
	 */
	public void executeDefaultActionsForEvent(ElderexEvent event){
		implementation.handleNotificationEvent(event);
	}
	
	/**
	 * Records that the default actions for an event have been executed.
     *
     * @param event Event.
     */
	public void defaultActionsExecutedForEvent(ElderexEvent event){
		implementation.recordOpenNotification(event);
	}

    /**
     * Returns the number of rules.
     *
     * @return Number of rules.
     */
	public int getNumberOfRules(){
		return implementation.getAreaCount();
	}
	
	/**
	 * Sets if the area monitoring service should restart automatically.
     *
     * @param enable Authorize the auto-restart.
     */
	public void setAutomaticRestart(boolean enable){
		implementation.setAutomaticRestart(enable);
	}
	
	/**
	 * If this returns true the auto-restart is enabled.
     *
     * @return True or false.
     */
	public boolean automaticRestartEnabled(){
		return implementation.isAutomaticRestartEnabled();
	}
}
