/*
 * Defers applying a rule: when the timer fires, run() passes the rule and event captured at
 * construction to the owning area's immediate-apply method.
 */
package com.elderex.sdk.implementation;

import java.util.TimerTask;

final class ElderexArea$1
extends TimerTask
{

	private ElderexArea owner;
	
	private final ElderexRule rule;
	private final ElderexEvent event;

	ElderexArea$1(ElderexArea owner, ElderexRule rule, ElderexEvent event)
	{
		super();
		this.owner = owner;
		this.rule = rule;
		this.event = event;
	}

	@Override
	public final void run()
	{
		this.owner.applyRuleWithEventImmediately(rule, event);
	}

}
