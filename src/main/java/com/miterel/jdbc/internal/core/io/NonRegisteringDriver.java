package com.miterel.jdbc.internal.core.io;

import java.util.Properties;

public class NonRegisteringDriver
{
	private static final String URL_PREFIX = "jdbc:miterel://";
	
	/**
	 * Parses jdbc:miterel://host[:port]/[db][?k=v&k=v] into HOST, PORT and the query parameters;
	 * the defaults fill what the URL does not set. Returns null for a URL of another scheme.
	 */
	public static Properties parseURL(String url, Properties defaults)
	{
		if(null == url || !url.startsWith(URL_PREFIX))
		{
			return null;
		}
		
		Properties props = new Properties();
		if(null != defaults)
		{
			props.putAll(defaults);
		}
		
		String rest = url.substring(URL_PREFIX.length());
		int query = rest.indexOf('?');
		if(query >= 0)
		{
			for (String param : rest.substring(query + 1).split("&"))
			{
				int equals = param.indexOf('=');
				if(equals > 0)
				{
					props.setProperty(param.substring(0, equals), param.substring(equals + 1));
				}
			}
			rest = rest.substring(0, query);
		}
		
		int slash = rest.indexOf('/');
		String hostPortPair = slash >= 0 ? rest.substring(0, slash) : rest;
		int colon = hostPortPair.lastIndexOf(':');
		if(colon >= 0)
		{
			props.setProperty("PORT", hostPortPair.substring(colon + 1));
			hostPortPair = hostPortPair.substring(0, colon);
		}
		props.setProperty("HOST", hostPortPair);
		return props;
	}
}
