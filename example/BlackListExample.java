import com.miterel.jdbc.internal.custom.BlackListManager;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Does the driver's part: reports each host:port pair given after the user and password, then
 * prints the monitor list and the blacklist once a second for 20 seconds.
 */
public class BlackListExample
{
	public static void main(String[] args) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("user", args[0]);
		props.setProperty("password", args[1]);
		props.setProperty("printBlackListLog", "true");
		props.setProperty("intervalTime", "500");
		props.setProperty("blackTaskTime", "2");
		for (int i = 2; i < args.length; i++)
		{
			BlackListManager.getInstance().addMonitorHost(args[i], props, new SQLException("reported by the example"));
		}
		
		for (int second = 1; second <= 20; second++)
		{
			Thread.sleep(1000);
			System.out.println(second + "s monitor " + BlackListManager.getInstance().getMonitorHostPair()
					+ " blacklist " + BlackListManager.getInstance().getBlackHostPair());
		}
		
		// Stops the monitor and the blacklist's scheduler, whose threads are not daemons.
		BlackListManager.uncheckedShutdown();
	}
}
