/*
 * Carries browser, bot and domain strings plus a robots flag; each setter returns the same object,
 * so all values can be set in one chained expression.
 */
package com.melroren.robocop;

public class Id 
{
	private String browser;
	private String bot;
	private String domain;
	private boolean robots;
	
	public String getBrowser()
	{
		return browser;
	}
	public Id setBrowser(String browser)
	{
		this.browser = browser;
		return this;
	}
	public String getBot()
	{
		return bot;
	}
	public Id setBot(String bot)
	{
		this.bot = bot;
		return this;
	}
	public String getDomain()
	{
		return domain;
	}
	public Id setDomain(String domain)
	{
		this.domain = domain;
		return this;
	}
	public boolean isRobots()
	{
		return robots;
	}
	public Id setRobots(boolean robots)
	{
		this.robots = robots;
		return this;
	}

}
