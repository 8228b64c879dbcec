package com.miterel.jdbc.internal.custom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * Stops the monitor thread, so it runs in a JVM of its own.
 */
public class ShutdownTest
{
	@Test
	public void checkedShutdownNeedsTheMonitorThreadsClassLoader() throws Exception
	{
		// A blacklisted host starts the blacklist's scheduler.
		String dead = BlackListManagerTest.deadHost();
		BlackListManager.getInstance().addMonitorHost(dead, BlackListManagerTest.props("blacklist"), null);
		BlackListManagerTest.waitFor(() -> BlackListManager.getInstance().isBlackHost(dead));
		Thread monitor = BlackListManager.threadRef;
		Thread current = Thread.currentThread();
		ClassLoader own = current.getContextClassLoader();
		current.setContextClassLoader(new URLClassLoader(new URL[0], own));
		try
		{
			BlackListManager.checkedShutdown();
			monitor.join(500);
			assertTrue(monitor.isAlive());
			
			BlackListManager.uncheckedShutdown();
			monitor.join(5000);
			assertFalse(monitor.isAlive());
			// No thread is left that keeps the JVM up.
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				if (!thread.isDaemon() && thread != current)
				{
					thread.join(5000);
					assertFalse(thread.getName(), thread.isAlive());
				}
			}
		}
		finally
		{
			current.setContextClassLoader(own);
		}
	}
}
