/*
 * Bundles a rejected flag, a requestedRobots flag and a Rule into one Serializable value; each
 * setter returns the same object, so a result can be built in a single chained expression.
 */
package com.melroren.robocop;

import java.io.Serializable;

public class Judgment implements Serializable
{
	private static final long serialVersionUID = 1L;
	private boolean rejected;
	private boolean requestedRobots;
	private Rule rule;
	
	public boolean isRejected()
	{
		return rejected;
	}
	public Judgment setRejected(boolean rejected)
	{
		this.rejected = rejected;
		return this;
	}
	public Rule getRule()
	{
		return rule;
	}
	public Judgment setRule(Rule rule)
	{
		this.rule = rule;
		return this;
	}
	public boolean isRequestedRobots()
	{
		return requestedRobots;
	}
	public Judgment setRequestedRobots(boolean requestedRobots)
	{
		this.requestedRobots = requestedRobots;
		return this;
	}

}
