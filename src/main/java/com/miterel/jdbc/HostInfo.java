package com.miterel.jdbc;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A reported or blacklisted host: its "host[:port]" pair, the properties to log in with and the
 * error text of its report.
 */
public class HostInfo
{
	private String hostPortPair;
	private Properties props;
	private String errMsg;
	private String blackHostKey;

	public HostInfo(String hostPortPair, Properties props, String errMsg) throws SQLException
	{
		this.hostPortPair = hostPortPair;
		this.props = props;
		this.errMsg = errMsg;
		
		// Without a port the host is on 3306, so "db1" and "db1:3306" share one key.
		String host = hostPortPair;
		int port = 3306;
		int colon = hostPortPair.lastIndexOf(':');
		if(colon >= 0)
		{
			host = hostPortPair.substring(0, colon);
			try
			{
				port = Integer.parseInt(hostPortPair.substring(colon + 1));
			}
			catch(NumberFormatException ex)
			{
				throw new SQLException("Illegal port in host pair " + hostPortPair, ex);
			}
		}
		blackHostKey = host + ":" + port;
	}
	
	public String getHostPair()
	{
		return hostPortPair;
	}
	
	public Properties getProperties()
	{
		return props;
	}
	
	public String getException()
	{
		return errMsg;
	}
	
	public String getBlackHostKey()
	{
		return blackHostKey;
	}
	
	public String toString()
	{
		return "HostInfo[" + hostPortPair + ", " + errMsg + "]";
	}
}
