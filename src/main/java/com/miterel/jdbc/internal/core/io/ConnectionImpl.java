package com.miterel.jdbc.internal.core.io;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ConnectionImpl
{
	/**
	 * Opens a connection to the server at host:port, logged in with info's user and password and
	 * honouring its connectTimeout, socketTimeout and useSSL. A null database means none. The
	 * wire protocol is MariaDB Connector/J's.
	 */
	public static Connection getInstance(String host, int port, Properties info, String database, String url) throws SQLException
	{
		return DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + (null == database ? "" : database), info);
	}
}
