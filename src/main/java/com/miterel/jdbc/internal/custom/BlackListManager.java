/*
 * Tracks database hosts whose connections failed and probes them in the background. Callers add a
 * host to a monitor map, and a daemon loop probes each monitored host up to three times and then
 * drops it from that map. A host whose probes all failed moves to a black map. A scheduled task
 * then re-probes it every blackTaskTime seconds until one probe succeeds and removes it. Each map
 * is locked on itself, and readers get copies. Static initialization starts the loop, and the
 * shutdown methods stop both executors.
 */
package com.miterel.jdbc.internal.custom;

import com.miterel.jdbc.AbandonedConnectionCleanupThread;
import com.miterel.jdbc.HostInfo;
import com.miterel.jdbc.internal.core.io.ConnectionImpl;
import com.miterel.jdbc.internal.core.io.NonRegisteringDriver;
import com.miterel.jdbc.internal.log.MiterelLog;
import com.miterel.jdbc.internal.log.LogFactory;
import com.miterel.jdbc.internal.log.StandardLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One shared instance holds the maps; a second instance, created only to be run, is the background
 * loop.
 */
public class BlackListManager  implements Runnable
{
	/**
	 * Hosts waiting for their first probe, keyed by HostInfo.getBlackHostKey(); guarded by
	 * synchronizing on this map.
	 */
	private  Map<String, HostInfo> monitorhostList = new HashMap<String, HostInfo>();
	/**
	 * Hosts whose probe failed; an entry stays until a BlackListTask connects to it. Guarded by
	 * synchronizing on this map.
	 */
	private  Map<String, HostInfo> blackhostList = new HashMap<String, HostInfo>();
	/**
	 * Static field initializers run before the static block, so this instance and Executor already
	 * exist when the loop thread is started.
	 */
	private static BlackListManager connMonitor = new BlackListManager();
	/**
	 * Runs the monitoring loop; it has a single thread, so one loop runs at a time.
	 */
	private  static final ExecutorService ConnectionMonitorThreadExecutorService;
	/**
	 * Runs the delayed re-probe tasks for blacklisted hosts, with a core pool of ten threads.
	 */
	private static ScheduledThreadPoolExecutor Executor = new ScheduledThreadPoolExecutor(10);
	/**
	 * Set by the thread factory and cleared when the loop is interrupted; consistentClassLoaders
	 * reads it.
	 */
	static Thread threadRef = null;

	static
	{
		ConnectionMonitorThreadExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory()
					{
						public Thread newThread(Runnable r)
						{
							Thread t = new Thread(r, "Abandoned connection cleanup thread");
							
							// As a daemon thread the loop does not keep the JVM alive after other
							// threads end.
							t.setDaemon(true);
							
							t.setContextClassLoader(AbandonedConnectionCleanupThread.class.getClassLoader());
	    					
							// Records the loop thread so a checked shutdown can compare its
							// context class loader with the caller's.
							threadRef = t;
							
	    					return t;
					    }
					});
		// The running loop is a separate instance from connMonitor, but it reads and updates both
		// host maps only through getInstance(), so every caller shares the singleton's maps.
		// BlackListTask and its rescheduling use the shared Executor, which shutdown stops too.
		ConnectionMonitorThreadExecutorService.execute(new BlackListManager());
	}
	
	public static BlackListManager getInstance()
	{
		return connMonitor;
	}
	
	/**
	 * Ignores the call when props is null. The stored error text is the exception message plus a
	 * newline and the cause message, e.g. "A" with cause "B" gives "A\nB"; with no exception it is
	 * empty. If the key is already present, the first entry and its text are kept.
	 */
	public void addMonitorHost(String hostPortPair, Properties props, Exception exception) throws SQLException
	{
		if(null == props)
		{
			return;
		}
		
		String errMsg = "";
		if(null != exception)
		{
			errMsg = exception.getMessage();
		}
		Throwable cause = null != exception ? exception.getCause() : null;
		if(null != cause)
		{
			errMsg += '\n';
			errMsg = errMsg + cause.getMessage();
		}
		
		HostInfo monitorhost = new HostInfo(hostPortPair, props, errMsg);
		String key = monitorhost.getBlackHostKey();
		synchronized(monitorhostList)
		{
			if(!monitorhostList.containsKey(key))
			{
				monitorhostList.put(key, monitorhost);
			}
		}
	}
	
	/**
	 * The argument is matched against map keys, which are getBlackHostKey() values; run passes the
	 * entry key. An absent key is a no-op.
	 */
	public void removeMonitorHost(String hostPortPair)
	{
		synchronized(monitorhostList)
		{
			if(monitorhostList.containsKey(hostPortPair))
			{
				monitorhostList.remove(hostPortPair);
			}
		}
	}
	
	/**
	 * Same rules as addMonitorHost: null props is ignored and the first entry for a key wins.
	 */
	public void addBlackHost(String hostPortPair, Properties props, String errMsg) throws SQLException
	{
		if(null == props)
		{
			return;
		}
		
		HostInfo blackhost = new HostInfo(hostPortPair, props, errMsg);
		String key = blackhost.getBlackHostKey();
		synchronized(blackhostList)
		{
			if(!blackhostList.containsKey(key))
			{
				blackhostList.put(key, blackhost);
			}
		}
	}
	
	public void removeBlackHost(String hostPortPair)
	{
		synchronized(blackhostList)
		{
			if(blackhostList.containsKey(hostPortPair))
			{
				blackhostList.remove(hostPortPair);
			}
		}
	}
	
	/**
	 * Reads a snapshot of the shared instance's monitor map, whichever instance it is called on.
	 * List order follows HashMap iteration and is unspecified.
	 */
	public List<String> getMonitorHostPair()
	{
		List<String> monitorlistClone = new ArrayList<String>();
		Map<String, HostInfo> monitorList = BlackListManager.getInstance().getGlobalMonitorlist();
		for (Map.Entry<String, HostInfo> entry : monitorList.entrySet()) 
		{
			HostInfo host = entry.getValue();
			monitorlistClone.add(host.getHostPair());
		}	
		return monitorlistClone;
	}
	
	/**
	 * Copies under the lock so callers can iterate while other threads add or remove hosts. The
	 * size read before locking only sets the initial capacity.
	 */
	public  Map<String, HostInfo> getGlobalMonitorlist()
	{
		Map<String, HostInfo> monitorlistClone = 
		        new HashMap<String, HostInfo>(monitorhostList.size());
		synchronized(monitorhostList)
		{
			monitorlistClone.putAll(monitorhostList);
		}
		return monitorlistClone;
	}
	
	/**
	 * Like getMonitorHostPair, but for the shared black map.
	 */
	public List<String> getBlackHostPair()
	{
		List<String> blacklistClone = new ArrayList<String>();
		Map<String, HostInfo> blackList = BlackListManager.getInstance().getGlobalBlacklist();
		for (Map.Entry<String, HostInfo> entry : blackList.entrySet()) 
		{
			HostInfo host = entry.getValue();
			blacklistClone.add(host.getHostPair());
		}	
		return blacklistClone;
	}
	
	public Map<String, HostInfo> getGlobalBlacklist()
	{
		Map<String, HostInfo> blacklistClone =
				new HashMap<String, HostInfo>(blackhostList.size());
		synchronized(blackhostList)
		{
			blacklistClone.putAll(blackhostList);
		}
		
		return blacklistClone;
	}
	
	/**
	 * Looks up by map key, the getBlackHostKey() value, not by host pair.
	 */
	public Boolean isBlackHost(String Key)
	{
		Boolean bExist = false;
		synchronized(blackhostList)
		{
			bExist = blackhostList.containsKey(Key);
		}
		return bExist;
	}
	
	/**
	 * Returns a new HostInfo built from the stored entry's pair, properties and error text, so
	 * callers never get the map's entry. Returns null when the key is absent or when building the
	 * HostInfo throws; a throw is printed.
	 */
	public HostInfo getHostInfo(String Key)
	{
		HostInfo newhostinfo = null;					
		
		synchronized(blackhostList)
		{
			if(blackhostList.containsKey(Key))
			{
				HostInfo hostinfo = blackhostList.get(Key);
				
				try
				{
					newhostinfo = new HostInfo(hostinfo.getHostPair(),  hostinfo.getProperties(), hostinfo.getException());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		return newhostinfo;
	}
	
	public String host(Properties props)
	{
		return props.getProperty("HOST", "localhost");
	}
	
	/**
	 * A non-numeric PORT throws NumberFormatException.
	 */
	public int port(Properties props)
	{
		return Integer.parseInt(props.getProperty("PORT", "3306"));
	}
	
	/**
	 * Makes up to numRetries connection attempts with no delay between them and returns the first
	 * connection opened, or null if all fail; numRetries of zero or less returns null at once.
	 * Exceptions are only logged, and only when printBlackListLog is true.
	 */
	private Connection checkConn(HostInfo blackhost, int numRetries)
    {
		Connection newConn = null;
		Properties prop = null;
		MiterelLog log = null;
		Boolean bPrintLog = false;

		for (int attempts = 0; attempts < numRetries; attempts++)
		{
			try
			{
				prop = blackhost.getProperties();
				
				int connectTimeout = Integer.parseInt(prop.getProperty("connectTimeout", "10000"));
				int socketTimeout = Integer.parseInt(prop.getProperty("socketTimeout", "0"));
				// A zero timeout is replaced, so the defaults give connectTimeout 10000 and
				// socketTimeout 10000.
				connectTimeout =  connectTimeout == 0 ? 5000 : connectTimeout;
				socketTimeout = socketTimeout == 0 ? 10000 : socketTimeout;
				String hostpair = blackhost.getHostPair();

				
				String logger = prop.getProperty("logger", StandardLogger.class.getName());
				log = LogFactory.getLogger(logger, "MySQL", null);

				String useSSL = prop.getProperty("useSSL", "false");

				String url = "jdbc:miterel://" + hostpair + "/?useSSL=" + useSSL + "&connectTimeout=" + connectTimeout + "&socketTimeout="
						+ socketTimeout;
				
				bPrintLog = Boolean.parseBoolean(prop.getProperty("printBlackListLog", "false"));
				
				if(bPrintLog)
				{
					// The first stack element is this method's own frame, so the prefix names the
					// source file and position of this log call; the same pattern recurs below.
					Throwable ex = new Throwable();
			        StackTraceElement[] stackElements = ex.getStackTrace();   
			        StringBuffer str = new StringBuffer();      
			        if (stackElements != null && stackElements.length > 0) 
			        {      
			            for (int i = 0; i < 1; i++) 
			            {      
			            	str.append(stackElements[i].getFileName() + "[");
			            	str.append(stackElements[i].getLineNumber() + "]");
			            }      
			        }
			        log.logInfo(str + " url = " + url + " " + prop.getProperty("user"));
				}

				// If parsing returns null, newConn stays null and the attempt counts as a failure.
				Properties props = NonRegisteringDriver.parseURL(url, null);

				if(null != props)
				{
					// Copies each stored property the parsed URL did not set, so values from the
					// URL, such as the timeouts and useSSL, take precedence.
					for (String name : prop.stringPropertyNames())
					{
						if (props.getProperty(name) == null)
						{
							props.setProperty(name, prop.getProperty(name));
						}
					}
					// If user is missing, Properties.setProperty throws NullPointerException on the
					// null value. The attempt is then caught below as a failure. A missing password
					// is an empty one.
					props.setProperty("user", prop.getProperty("user"));
					props.setProperty("password", prop.getProperty("password", ""));
					// Host and port come from the parsed properties, with localhost and 3306 as
					// fallbacks.
					newConn = ConnectionImpl.getInstance(host(props), port(props), props, null, url);
				}
				
				if(null != newConn)
				{
					return newConn;
				}
			}
			catch (SQLException ex)
			{
				Throwable ex2 = new Throwable();
		        StackTraceElement[] stackElements = ex2.getStackTrace();   
		        StringBuffer str = new StringBuffer();      
		        if (stackElements != null && stackElements.length > 0) 
		        {      
		            for (int i = 0; i < 1; i++) 
		            {      
		            	str.append(stackElements[i].getFileName() + "[");
		            	str.append(stackElements[i].getLineNumber() + "]");
		            }      
		        }
		        
				String message = ex.getMessage() + '\n' + ex.getCause();
				
				if(bPrintLog && null != log)
				{
					log.logInfo(str + " message " + message);
				}	
			}catch (Exception ex)
			{
				Throwable ex2 = new Throwable();
		        StackTraceElement[] stackElements = ex2.getStackTrace();   
		        StringBuffer str = new StringBuffer();      
		        if (stackElements != null && stackElements.length > 0) 
		        {      
		            for (int i = 0; i < 1; i++) 
		            {      
		            	str.append(stackElements[i].getFileName() + "[");
		            	str.append(stackElements[i].getLineNumber() + "]");
		            }      
		        }
		        
				String message = ex.getMessage() + '\n' + ex.getCause();
				
				if(bPrintLog && null != log)
				{
					log.logInfo(str + " message " + message);
				}
			}
		}
		return null;
    }
	
	/**
	 * Null or already-closed connections are skipped; close errors are printed, not thrown.
	 */
	public void closeConn(Connection conn)
	{
		try 
		{
			if(null != conn && !conn.isClosed())
			{
				conn.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each pass copies the shared monitor map and handles every host in it, then sleeps. The
	 * thread ends only on InterruptedException.
	 */
	public void run()
	{
		while(true)
		{
			MiterelLog log = null;
			Boolean bPrintLog = false;
			try 
			{
				int intervalTime = 3000;
				Map<String, HostInfo> monitorList = BlackListManager.getInstance().getGlobalMonitorlist();
				for (Map.Entry<String, HostInfo> entry : monitorList.entrySet()) 
				{
					String key = entry.getKey();
					HostInfo host = entry.getValue();
					
					Properties props = host.getProperties();
					
					// Read per host, so the sleep after the pass uses the value of the last host
					// visited. With no hosts the sleep is 3000 ms.
					intervalTime = Integer.parseInt(props.getProperty("intervalTime", "3000"));
					bPrintLog = Boolean.parseBoolean(props.getProperty("printBlackListLog", "false"));
					
					String logger = props.getProperty("logger", StandardLogger.class.getName());
					log = LogFactory.getLogger(logger, "MySQL", null);
					
					if(bPrintLog)
					{
						Throwable ex = new Throwable();
				        StackTraceElement[] stackElements = ex.getStackTrace();   
				        StringBuffer str = new StringBuffer();      
				        if (stackElements != null && stackElements.length > 0) 
				        {      
				            for (int i = 0; i < 1; i++) 
				            {      
				            	str.append(stackElements[i].getFileName() + "[");
				            	str.append(stackElements[i].getLineNumber() + "]");
				            }      
				        }
				        log.logInfo(str + " check monitorList key = " + host.getHostPair() + ", value = " + host);
					}
				    
				    // Three attempts; a non-null result means the host is reachable.
				    Connection conn = checkConn(host, 3);
				    
				    //remove monitorlist
				    getInstance().removeMonitorHost(key);
				    
				    if(bPrintLog)
					{
				    	Throwable ex = new Throwable();
				        StackTraceElement[] stackElements = ex.getStackTrace();   
				        StringBuffer str = new StringBuffer();      
				        if (stackElements != null && stackElements.length > 0) 
				        {      
				            for (int i = 0; i < 1; i++) 
				            {      
				            	str.append(stackElements[i].getFileName() + "[");
				            	str.append(stackElements[i].getLineNumber() + "]");
				            }      
				        }
				        log.logInfo(str + " remove monitorList key = " + host.getHostPair() + ", value = " + host);
					}
				    
				    // The isBlackHost check keeps a host already in the black map from getting a
				    // second re-probe chain.
				    if(null == conn && !getInstance().isBlackHost(key))
				    {
				    	Throwable ex = new Throwable();
				        StackTraceElement[] stackElements = ex.getStackTrace();   
				        StringBuffer str = new StringBuffer();      
				        if (stackElements != null && stackElements.length > 0) 
				        {      
				            for (int i = 0; i < 1; i++) 
				            {      
				            	str.append(stackElements[i].getFileName() + "[");
				            	str.append(stackElements[i].getLineNumber() + "]");
				            }      
				        }
				        // This line is logged whether or not printBlackListLog is set.
				        log.logInfo(str + " add blacklist key = " + host.getHostPair() + ", value = " + host);
				        
				    	getInstance().addBlackHost(host.getHostPair(), props, host.getException());
				    	
				    	// Seconds before the first re-probe, 60 by default; each later retry uses
				    	// the same delay.
				    	int blackListTime = Integer.parseInt(props.getProperty("blackTaskTime", "60"));
				    	BlackListTask timeoutTask = new BlackListTask(key, blackListTime);
				    	Executor.schedule(timeoutTask, blackListTime, TimeUnit.SECONDS);
				    }
				    
				    // The probe connection served only as a check, so it is closed right away.
				    closeConn(conn);
				}
				Thread.sleep(intervalTime);
			} 
			catch (InterruptedException e) 
			{
				threadRef = null;
				Throwable ex1 = new Throwable();
		        StackTraceElement[] stackElements = ex1.getStackTrace();   
		        StringBuffer str = new StringBuffer();      
		        if (stackElements != null && stackElements.length > 0) 
		        {      
		            for (int i = 0; i < 1; i++) 
		            {      
		            	str.append(stackElements[i].getFileName() + "[");
		            	str.append(stackElements[i].getLineNumber() + "]");
		            }      
		        }
		        
				String message = e.getMessage() + '\n' + e.getCause();
				
				if(bPrintLog && null != log)
				{
					log.logInfo(str + " message " + message);
				}
				break;
			}
			catch (Exception ex1)
			{
				Throwable ex2 = new Throwable();
		        StackTraceElement[] stackElements = ex2.getStackTrace();   
		        StringBuffer str = new StringBuffer();      
		        if (stackElements != null && stackElements.length > 0) 
		        {
		            for (int i = 0; i < 1; i++) 
		            {      
		            	str.append(stackElements[i].getFileName() + "[");
		            	str.append(stackElements[i].getLineNumber() + "]");
		            }      
		        }
		        
				String message = ex1.getMessage() + '\n' + ex1.getCause();
				
				if(bPrintLog && null != log)
				{
					log.logInfo(str + " message " + message);
				}
			}
		}
	}
	 
	 /**
	  * An inner class, so it can call checkConn and closeConn. key is the entry key, not the host
	  * pair. The chain ends when a single-attempt probe succeeds and removes the host, or when the
	  * key is no longer blacklisted.
	  */
	 class BlackListTask implements Runnable
	 {
		 String key;
		 int blackListTime;
		 BlackListTask(String hostpair, int time)
		 {
			 key = hostpair;
			 blackListTime = time;
		 }
		 public void run() 
		 {
			 HostInfo hostinfo = BlackListManager.getInstance().getHostInfo(key);
			 
			 if(null != hostinfo)
			 {
				 Connection conn = null;
			    	try
					{
			    		Properties props = hostinfo.getProperties();
			    		Boolean bPrintLog = Boolean.parseBoolean(props.getProperty("printBlackListLog", "false"));
		    			String logger = props.getProperty("logger", StandardLogger.class.getName());
						MiterelLog log = LogFactory.getLogger(logger, "MySQL", null);
						if(bPrintLog)
						{
							Throwable ex = new Throwable();
					        StackTraceElement[] stackElements = ex.getStackTrace();   
					        StringBuffer str = new StringBuffer();      
					        if (stackElements != null && stackElements.length > 0) 
					        {      
					            for (int i = 0; i < 1; i++) 
					            {      
					            	str.append(stackElements[i].getFileName() + "[");
					            	str.append(stackElements[i].getLineNumber() + "]");
					            }      
					        }
					        log.logInfo(str +" check blacklist key = " + hostinfo.getHostPair() + ", value = " + hostinfo);
						}
					    // One attempt per run; retries come from rescheduling.
					    conn = checkConn(hostinfo, 1);
					    
					    if(null != conn)
					    {
					    	Throwable ex = new Throwable();
					        StackTraceElement[] stackElements = ex.getStackTrace();   
					        StringBuffer str = new StringBuffer();      
					        if (stackElements != null && stackElements.length > 0) 
					        {      
					            for (int i = 0; i < 1; i++) 
					            {      
					            	str.append(stackElements[i].getFileName() + "[");
					            	str.append(stackElements[i].getLineNumber() + "]");
					            }      
					        }
					        log.logInfo(str +" remove blacklist key = " + hostinfo.getHostPair() + ", value = " + hostinfo);
					        getInstance().removeBlackHost(key);
					    	closeConn(conn);
					    }
					    else
					    {
					    	// Each retry is a new task with the same key and delay.
					    	Executor.schedule(new BlackListTask(key, blackListTime), blackListTime, TimeUnit.SECONDS);
					    }
					}catch (Exception ex)
					{
						// An exception from reading properties or probing also reschedules, so a
						// failure inside the task does not end the chain.
						Executor.schedule(new BlackListTask(key, blackListTime), blackListTime, TimeUnit.SECONDS);
					}
			 }
		 } 
	   }
	 
	 /**
	  * True only when both context class loaders are non-null and the same object; returns false
	  * once threadRef is null.
	  */
	 private static boolean consistentClassLoaders() {
	        ClassLoader callerCtxClassLoader = Thread.currentThread().getContextClassLoader();
	        ClassLoader threadCtxClassLoader = null == threadRef ? null : threadRef.getContextClassLoader();

	        return callerCtxClassLoader != null && threadCtxClassLoader != null && callerCtxClassLoader == threadCtxClassLoader;
	    }

	    public static void checkedShutdown() {
	        shutdown(true);
	    }

	    public static void uncheckedShutdown() {
	        shutdown(false);
	    }

	    /**
	     * A checked shutdown does nothing if the caller's context class loader differs from the
	     * loop thread's. shutdownNow interrupts the loop thread and discards pending re-probe
	     * tasks.
	     */
	    private static void shutdown(boolean checked) {
	        if (checked) {
	            if (!consistentClassLoaders()) {
	                return;
	            }
	        }
	        ConnectionMonitorThreadExecutorService.shutdownNow();
	        Executor.shutdownNow();
	    }

	    /**
	     * Performs a checked shutdown.
	     */
	    @Deprecated
	    public static void shutdown() {
	        checkedShutdown();
	    }
}
