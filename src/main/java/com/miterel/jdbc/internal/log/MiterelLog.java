package com.miterel.jdbc.internal.log;

/**
 * The logger that the blacklist writes its checks to. LogFactory builds it with the instance name.
 */
public interface MiterelLog
{
	void logInfo(Object msg);
}
