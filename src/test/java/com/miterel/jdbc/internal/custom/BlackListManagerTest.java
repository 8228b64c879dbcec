/*
 * Tests the blacklist monitor end to end: each test reports host pairs through addMonitorHost or
 * addBlackHost, then polls the shared manager with waitFor until the monitor's checks move a pair
 * off the monitor list or onto the blacklist, and asserts on keys, host info and logged lines. A
 * dead host is a local port whose socket is already closed; a silent one accepts but never
 * answers.
 */
package com.miterel.jdbc.internal.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.miterel.jdbc.internal.core.io.NonRegisteringDriver;
import com.miterel.jdbc.internal.log.LogFactory;
import com.miterel.jdbc.internal.log.MiterelLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Runs against the MariaDB on 127.0.0.1:3306 with the account blacklist/blacklist. The monitor
 * is one per JVM, so each test reports host pairs of its own.
 */
public class BlackListManagerTest
{
	/**
	 * The same instance in every test, so one test's reports stay visible to the others.
	 */
	private final BlackListManager manager = BlackListManager.getInstance();
	
	/** A logger that the logger property can name; it keeps every line. */
	public static class RecordingLogger implements MiterelLog
	{
		/**
		 * Static because the test names only the class in the logger property and never holds the
		 * instance; synchronized because the lines are written and read on different threads.
		 */
		static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		
		/**
		 * getLogger looks up this one-String constructor, so without it building the logger throws
		 * SQLException.
		 */
		public RecordingLogger(String name)
		{
		}
		
		public void logInfo(Object msg)
		{
			lines.add(String.valueOf(msg));
		}
	}
	
	/**
	 * Each call returns a new Properties, so one test can change its copy, as with the password,
	 * without touching another test's reports.
	 */
	static Properties props(String password)
	{
		Properties props = new Properties();
		props.setProperty("user", "blacklist");
		props.setProperty("password", password);
		props.setProperty("intervalTime", "100");
		props.setProperty("blackTaskTime", "1");
		return props;
	}
	
	/**
	 * Port 0 asks the system for a free port; the socket closes on leaving the try, so connections
	 * to the pair are refused unless another process takes the port meanwhile.
	 */
	static String deadHost() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return "127.0.0.1:" + socket.getLocalPort();
		}
	}
	
	/**
	 * Up to 300 polls of 100 ms, about 30 seconds; the last assert makes a still-false condition
	 * fail instead of returning quietly.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
	
	@Test
	public void reportedHostIsBlacklistedOnlyWhenItCannotLogIn() throws Exception
	{
		String live = "127.0.0.1:3306";
		String dead = deadHost();
		manager.addMonitorHost(live, props("blacklist"), new SQLException("live"));
		manager.addMonitorHost(dead, props("blacklist"), new SQLException("down", new IOException("refused")));
		// An account without a password logs in with none.
		Properties open = props("");
		open.setProperty("user", "nopassword");
		open.remove("password");
		manager.addMonitorHost("localhost", open, null);
		
		waitFor(() -> !manager.getMonitorHostPair().contains(live) && !manager.getMonitorHostPair().contains("localhost") && manager.isBlackHost(dead));
		assertFalse(manager.isBlackHost(live));
		assertFalse(manager.isBlackHost("localhost:3306"));
		// The expected text joins the exception's message and its cause's message with a newline.
		assertEquals("down\nrefused", manager.getHostInfo(dead).getException());
	}
	
	@Test
	public void wrongPasswordIsBlacklistedUntilTheLoginWorks() throws Exception
	{
		Properties props = props("wrong");
		props.setProperty("logger", RecordingLogger.class.getName());
		manager.addMonitorHost("localhost:3306", props, null);
		waitFor(() -> manager.isBlackHost("localhost:3306"));
		
		// Changes the Properties object the manager was given, which the next check is expected to
		// read and then lift the host.
		props.setProperty("password", "blacklist");
		waitFor(() -> !manager.isBlackHost("localhost:3306"));
		// Without printBlackListLog only the two blacklist lines are written.
		assertEquals(2, RecordingLogger.lines.size());
		assertTrue(RecordingLogger.lines.get(0).contains("add blacklist key = localhost:3306"));
		assertTrue(RecordingLogger.lines.get(1).contains("remove blacklist key = localhost:3306"));
	}
	
	@Test
	public void printBlackListLogWritesTheChecksToStandardError() throws Exception
	{
		String dead = deadHost();
		Properties props = props("blacklist");
		props.setProperty("printBlackListLog", "true");
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush sends each line to the buffer; the finally restores stderr even if the wait
		// fails.
		System.setErr(new PrintStream(out, true));
		try
		{
			manager.addMonitorHost(dead, props, null);
			waitFor(() -> manager.isBlackHost(dead));
		}
		finally
		{
			System.setErr(err);
		}
		String log = out.toString();
		assertTrue(log, log.contains("check monitorList key = " + dead));
		assertTrue(log, log.contains("url = jdbc:miterel://" + dead + "/?useSSL=false"));
		assertTrue(log, log.contains("add blacklist key = " + dead));
	}
	
	@Test
	public void monitorListKeepsTheFirstReportOfAHost() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0))
		{
			// Bounds accept so the test fails instead of hanging if the monitor never connects.
			silent.setSoTimeout(30000);
			manager.addMonitorHost("127.0.0.1:" + silent.getLocalPort(), props("blacklist"), null);
			// While the monitor waits on this silent server, it reads no other report.
			try (Socket held = silent.accept())
			{
				manager.addMonitorHost("db2", props("blacklist"), new SQLException("first", new SQLException("cause")));
				// Both pairs key to db2:3306 through HostInfo's default port, so the second report
				// is expected to be dropped.
				manager.addMonitorHost("db2:3306", props("blacklist"), new SQLException("second"));
				assertTrue(manager.getMonitorHostPair().contains("db2"));
				assertEquals("first\ncause", manager.getGlobalMonitorlist().get("db2:3306").getException());
				
				manager.removeMonitorHost("db2:3306");
				assertFalse(manager.getMonitorHostPair().contains("db2"));
			}
		}
	}
	
	@Test
	public void blacklistByHandIsKeyedByHostAndPort() throws Exception
	{
		manager.addBlackHost("db1", props("blacklist"), "down");
		manager.addBlackHost("db1:3306", props("blacklist"), "again");
		assertTrue(manager.isBlackHost("db1:3306"));
		assertEquals("down", manager.getHostInfo("db1:3306").getException());
		assertTrue(manager.getBlackHostPair().contains("db1"));
		assertTrue(manager.getGlobalBlacklist().containsKey("db1:3306"));
		// Integer.parseInt fails on "x" and HostInfo rethrows that as SQLException.
		assertThrows(SQLException.class, () -> manager.addBlackHost("db1:x", props("blacklist"), "bad port"));
		
		manager.removeBlackHost("db1:3306");
		assertFalse(manager.isBlackHost("db1:3306"));
		assertNull(manager.getHostInfo("db1:3306"));
	}
	
	@Test
	public void otherSchemesAndUnknownLoggersAreRefused()
	{
		assertNull(NonRegisteringDriver.parseURL("jdbc:mysql://127.0.0.1:3306/", null));
		assertThrows(SQLException.class, () -> LogFactory.getLogger("com.miterel.jdbc.NoSuchLogger", "MySQL", null));
		// String loads but is no MiterelLog, so asSubclass throws ClassCastException, which
		// getLogger wraps as SQLException.
		assertThrows(SQLException.class, () -> LogFactory.getLogger(String.class.getName(), "MySQL", null));
	}
}
