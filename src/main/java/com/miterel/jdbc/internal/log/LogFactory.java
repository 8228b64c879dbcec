package com.miterel.jdbc.internal.log;

import java.sql.SQLException;

public class LogFactory
{
	/**
	 * Loads the named MiterelLog class and builds it with the instance name. The context is not
	 * read.
	 */
	public static MiterelLog getLogger(String className, String instanceName, Object context) throws SQLException
	{
		try
		{
			return Class.forName(className).asSubclass(MiterelLog.class).getConstructor(String.class).newInstance(instanceName);
		}
		catch(ReflectiveOperationException | ClassCastException ex)
		{
			throw new SQLException("Unable to create logger " + className, ex);
		}
	}
}
