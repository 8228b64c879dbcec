package com.miterel.jdbc.internal.log;

/**
 * The default logger: each message is a line on standard error.
 */
public class StandardLogger implements MiterelLog
{
	public StandardLogger(String name)
	{
	}
	
	public void logInfo(Object msg)
	{
		System.err.println(msg);
	}
}
