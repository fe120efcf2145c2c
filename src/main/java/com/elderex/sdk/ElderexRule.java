package com.elderex.sdk;

import android.os.Parcelable;

/**
 * Interface for rule.
 * 
 */
public interface ElderexRule extends Parcelable {
	/**
	 * Rule identifier.
     *
     * @return Identifier.
     */
	String id();
	
	/**
	 * Antecedant properties for a rule.
     *
     * @return An object that provides access to rule antecedant properties.
     */
	Antecedant antecedant();
	
	/**
	 * Action properties for a rule.
     *
     * @return An object that provides access to rule action properties.
     */
	Action action();
	
	/**
	 * Theses properties represent the rule conditions.
     */
	public interface Antecedant extends Parcelable {
		/**
		 * The trigger of the rule.
         *
         * @return Trigger .
         */
		String trigger();

        /**
         * Returns rule priority.
         *
         * @return Priority.
         */
        String priority();
		/**
		 * Returns if the rule has no maximum event count.
         *
         * @return True if there is no maximum event count.
         */
		boolean hasNoMaximumEventCount();
		/**
		 * The minimum event count.
         *
         * @return Minimum event count.
         */
		int minimumEventCount();

		/**
		 * Returns if the rule has no maximum group event count.
         *
         * @return True if there is no maximum group event count.
         */
		boolean hasNoMaximumGroupEventCount();

		/**
		 * The maximum event count.
         *
         * @return Maximum event count.
         */
		int maximumEventCount();
		
		/**
		 * True when the rule sets no minimum event count. minimumEventCount() is then not a bound.
		 */
		boolean hasNoMinimumEventCount();

		/**
		 * The minimum group event count.
         *
         * @return Minimum group event count.
         */
        int minimumGroupEventCount();
		
		/**
		 * True when the rule sets no minimum group event count.
		 */
		boolean hasNoMinimumGroupEventCount();

		/**
		 * The maximum group event count.
         *
         * @return Maximum group event count.
         */
        int maximumGroupEventCount();
		
		/**
		 * True when the rule sets no maximum events period.
		 */
		boolean hasNoMaximumEventsPeriod();

        /**
         * The maximum events period.
         *
         * @return Period.
         */
		int maximumEventsPeriod();
		
		/**
		 * True when the rule sets no minimum events period.
		 */
		boolean hasNoMinimumEventsPeriod();
        /**
         * The minimum events period.
         *
         * @return Period.
         */
		int minimumEventsPeriod();
		
		/**
		 * True when the rule sets no maximum group events period.
		 */
		boolean hasNoMaximumGroupEventsPeriod();
        /**
         * The maximum group events period.
         *
         * @return Maximum group events period.
         */
        int maximumGroupEventsPeriod();
		
		/**
		 * True when the rule sets no minimum group events period.
		 */
		boolean hasNoMinimumGroupEventsPeriod();
        /**
         * The minimum group events period.
         *
         * @return Minimum group events period.
         */
        int minimumGroupEventsPeriod();
		
        /**
         * Latch time of the rule.
         *
         * @return Latch time.
         */
		int latchTime();

        /**
         * Returns maximum proximity of the rule.
         *
         * @return Maximum proximity.
         */
		int maximumProximity();

        /**
         * Returns if the rule uses its own maximum distance for PROXIMITY_MEDIUM_FAR.
         *
         * @return If the rule maximum medium far distance is used.
         */
        boolean useRuleMaxMediumFar();

        boolean underGlobalCounter();
		
		/**
		 * True when the rule sets no maximum proximity. maximumProximity() is then not a bound.
		 */
		boolean hasNoMaximumProximity();

		/**
		 * The minimum proximity for this rule.
         *
         * @return Minimum proximity.
         */
		int minimumProximity();
		
		/**
		 * True when the rule sets no minimum proximity.
		 */
		boolean hasNoMinimumProximity();

        /**
         * Maximum distance for PROXIMITY_MEDIUM_FAR.
         *
         * @return Maximum medium far distance.
         */
        double maxDistanceMediumFar();
	}
	
	/**
	 * Interface members are implicitly public and static, so Action is as visible as Antecedant.
	 * Check hasServerNotificationUrlTemplate() before reading the template.
	 */
	interface Action extends Parcelable {
		/**
		 * Returns if a server notification url template is set.
         *
         * @return True if the server notification url is set.
         */
		boolean hasServerNotificationUrlTemplate();

		/**
		 * The URL template set to be notified.
         *
         * @return Server notification url.
         */
		String serverNotificationUrlTemplate();
		
		/**
		 * The message sent to the user.
         *
         * @return Message.
         */
		String message();

        /**
         * The URL template set in order to open a web page.
         *
         * @return WebPage url template
         */
		String webPageUrlTemplate();

        /**
         * The URL template set in order to open a passbook pass.
         *
         * @return Passbook url template
         */
		String passbookUrlTemplate();
	}
}
