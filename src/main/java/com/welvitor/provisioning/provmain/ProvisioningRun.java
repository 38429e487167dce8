package com.welvitor.provisioning.provmain;

import com.welvitor.provisioning.common.DefineData;
import com.welvitor.provisioning.common.InteriorParams;
import com.welvitor.provisioning.config.DatabaseConfig;
import com.welvitor.provisioning.config.IConfig;
import com.welvitor.provisioning.config.XmlConfig;
import com.welvitor.provisioning.config.cvBSConfig;
import com.welvitor.provisioning.helpers.Log.Logger;
import com.welvitor.provisioning.provcore.MainControlThread;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.PropertyConfigurator;

/**
 * A process-wide holder: main selects a configuration source, then -start launches the control
 * thread.
 */
public class ProvisioningRun
{
	/**
	 * Logger
	 */
	private static final Logger logger = Logger
			.getLogger(ProvisioningRun.class);

	/**
	 * Takes care of the main thread
	 */
	private MainControlThread mainControlThread;

	/**
	 * Max log line
	 */
	private int logMaxLine = 1024;

	/**
	 * Main configuration file
	 */
	public String profile = "SA.xml";

	/**
	 * Environment variables (custom) file
	 */
	public String varsFile = "vars.xml";
	/**
	 * The main configuration interface
	 */
	private IConfig config;
	/**
	 * ProvisioningRun instance
	 */
	private static ProvisioningRun instance;

	private String woList;

	/**
	 * Use the singleton design pattern
	 * @return
	 */
	public static ProvisioningRun getInstance()
	{
		// Not synchronized, so two threads calling it first at the same time could create separate
		// instances.
		if (instance == null)
			instance = new ProvisioningRun();
		return instance;
	}

	/**
	 * constructor
	 */
	private ProvisioningRun()
	{
		mainControlThread = null;
	}

	/**
	 * Gets the system's XML path
	 * 
	 * @return
	 */
	private String getConfigPath()
	{
		String separator = System.getProperty("file.separator");
		// Resolved against the working directory, so the process must be started from the install
		// root.
		return System.getProperty("user.dir") + separator + "config" + separator;
	}

	/**
	 * Load the XML file configuration
	 * 
	 * @param config
	 */
	private void getFileConfig(String config)
	{
		this.config = new XmlConfig();

		String configPath = getConfigPath();
		String configFile = null;
		// null falls back to the default profile SA.xml.
		if (config != null)
			configFile = configPath + config;
		else
			configFile = configPath + this.profile;
		
		logger.info("Set the main config file\t" + configFile);
		this.config.setConfigModuleID(DefineData.MAIN_MODULE_TYPE);
		this.config.InitConfig(configFile);
	}

	/**
	 * Load the DB configuration
	 * 
	 * @param config
	 */
	private void getDBConfig(String config, boolean withLog)
	{
		this.config = new DatabaseConfig();

		logger.info("Set the main config:\t" + config);

		// Default the config module id when the config doesn't name one
		if (config.toLowerCase().indexOf("configmoduleid") < 0)
			config += ",configmoduleid=999999999";

		// Setting the main body of the configuration module id
		this.config.setConfigModuleID(DefineData.MAIN_MODULE_TYPE);

		// Init config
		this.config.InitConfig(config);
		// The same connection string is given to the logger, so database logging goes to the same
		// settings.
		if (withLog)
			Logger.setJDBCAppender(config);
	}

	/**
	 * Load the CVBS configuration
	 * 
	 * @param config
	 */
	private void getcvBSConfig(String config, boolean withLog)
	{
		this.config = new cvBSConfig();

		logger.info("Set the main config:\t" + config);

		// Same defaulting as the database path, but for the configvername key.
		if (config.toLowerCase().indexOf("configvername") < 0)
			config += ",configvername=999999999";
		this.config.setConfigModuleID(DefineData.MAIN_MODULE_TYPE);
		this.config.InitConfig(config);
		if (withLog)
			Logger.setJDBCAppender(config);
	}

	/**
	 * Registers the remote monitor over RMI on every local IPv4 address
	 */
	public boolean startMonitor()
	{
		try
		{
			// rmi node
			String[] ips = getLocalHostIPs();
			// Nothing is bound unless at least one non-loopback IPv4 address exists.
			if (ips == null || ips.length <= 0)
			{
				logger	.warn("Fail to get Local Host IP.\r\n"
								+ " Cannot to start monitor.");
				return false;
			}
			// rmi port
			int rmiport = 9527;
			// Fails when the port is already in use, for example by a second process; the catch
			// then reports false.
			LocateRegistry.createRegistry(rmiport);
			// rmi query interface
			RemoteMonitor monitor = new RemoteMonitor();
			
			// The monitor keeps its own reference, so a later stopRun does not change what it
			// reports.
			monitor.mainControlThread = mainControlThread;
			// rmi registers the interface to call the URL
			for (int i = 0; i < ips.length; i++)
				Naming.rebind("//" + ips[i] + ":" + rmiport + "/RemoteMonitor",
						monitor);
			return true;
		}
		catch(Exception ex)
		{
			logger.warn("Fail to start remote monitor", ex);
			return false;
		}
	}

	/**
	 * Get the local IP address(IPv4)
	 * @return
	 * @throws SocketException 
	 */
	private String[] getLocalHostIPs() throws SocketException
	{
		String[] locals = null;
		ArrayList<String> addresses = new ArrayList<String>();
		try
		{
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements())
			{
				NetworkInterface iface = ifaces.nextElement();
				Enumeration<InetAddress> ips = iface.getInetAddresses();
				while (ips.hasMoreElements())
				{
					InetAddress ip = ips.nextElement();
					if (ip instanceof Inet6Address) continue;
					if (ip.getHostAddress().equalsIgnoreCase("127.0.0.1")) continue;
					addresses.add(ip.getHostAddress());
				}
			}
			// Returns null rather than an empty array when nothing qualifies.
			if (addresses.size() >0)
			{
				locals = new String[addresses.size()];
				addresses.toArray(locals);
			}
		}
		catch (SocketException e)
		{
			logger.warn("Fail to get Local Host IP", e);
			throw e;
		}
		return locals;
	}

	/**
	 * Start the program
	 * 
	 * @return 1 if the program is already running, otherwise 0
	 */
	public int startRun()
	{
		// Requires a -db, -file or -cvbs option handled earlier, since config is otherwise null
		// and the call throws.
		if (mainControlThread != null)
			return 1;

		int errno = 0;
		try
		{
			InteriorParams params = new InteriorParams();
			this.config.setConfigParams(params);

			mainControlThread = new MainControlThread(this.config);
			mainControlThread.mainCfg = this.config;
			// When init fails the thread is not started and mainControlThread is cleared, so a later
			// start tries again.
			if (mainControlThread.init())
				mainControlThread.start();
			else
				mainControlThread = null;
		}
		catch (Exception e)
		{
			logger.error("startRun error.", e);
			mainControlThread = null;
			// Failure returns 0, the same value as success; only the log tells them apart.
			return 0;
		}

		// Start the remote listening service
		startMonitor();

		return errno;
	}

	/**
	 * Stop this service
	 */
	public void stopRun()
	{
		if (mainControlThread != null)
		{
			mainControlThread.stopAll();
			mainControlThread = null;
		}
	}

	/**
	 * @return Returns the logMaxLine.
	 */
	public int getLogMaxLine()
	{
		return logMaxLine;
	}

	/**
	 * @param logMaxLine
	 *            The logMaxLine to set.
	 */
	public void setLogMaxLine(int logMaxLine)
	{
		this.logMaxLine = logMaxLine;
	}

	/**
	 * @return Returns the varsFile.
	 */
	public String getVarsFile()
	{
		return varsFile;
	}

	/**
	 * @param varsFile
	 *            The varsFile to set.
	 */
	public void setVarsFile(String varsFile)
	{
		this.varsFile = varsFile;
	}

	/**
	 * @return
	 */
	public String getWoList()
	{
		return woList;
	}

	/**
	 * @param woList
	 */
	public void setWoList(String woList)
	{
		this.woList = woList;
	}

	/**
	 * The main program entrance
	 * @param args
	 * 
	 */
	public static void main(String[] args)
	{
		// Reloads the log4j file every 10 s, relative to the working directory.
		PropertyConfigurator.configureAndWatch("config/log4j.properties", 10000);
		logger.debug("provisioning Start....");
		ProvisioningRun pro = ProvisioningRun.getInstance();
		// Options are applied in order, so a config option must come before -start.
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].compareToIgnoreCase("-db") == 0)
			{
				if (i + 1 < args.length)
				{
					i++;
					String configArg = args[i];
					// An empty argument here throws StringIndexOutOfBoundsException.
					if (configArg.charAt(0) == '-')
					{
						logger.error("The database config is error!");
						break;
					}
					// Whether the log to the database
					boolean dblog = false;
					// -dblog may appear anywhere in the arguments, even after -start.
					for (int t = 0; t < args.length; t++)
						if (args[t].compareToIgnoreCase("-dblog") == 0)
						{
							dblog = true;
							break;
						}
					pro.getDBConfig(configArg, dblog);
				}
				else
				{
					logger.error("The database config is error!");
					break;
				}
			}
			else if (args[i].trim().compareToIgnoreCase("-file") == 0)
			{
				if (i + 1 < args.length)
				{
					i++;
					String configArg = args[i];
					// For -file, a following option is not consumed as a file name: the index goes
					// back, so that option is applied next.
					if (configArg.charAt(0) == '-')
					{
						logger.warn("The file config is empty!");
						pro.getFileConfig(null);
						i--;
					}
					else
					{
						pro.getFileConfig(configArg);
					}
				}
				else
				{
					logger.warn("The file config is empty!");
					pro.getFileConfig(null);
				}
			}
			else if (args[i].trim().compareToIgnoreCase("-cvbs") == 0)
			{
				if (i + 1 < args.length)
				{
					i++;
					String configArg = args[i];
					if (configArg.charAt(0) == '-')
					{
						logger.error("The database config is error!");
						break;
					}
					// Whether the log to the database
					boolean dblog = false;
					for (int t = 0; t < args.length; t++)
						if (args[t].compareToIgnoreCase("-dblog") == 0)
						{
							dblog = true;
							break;
						}
					pro.getcvBSConfig(configArg, dblog);
				}
				else
				{
					logger.error("The database config is error!");
					break;
				}
			}
			// Version
			else if (args[i].trim().compareToIgnoreCase("-v") == 0)
			{
				System.out.println("7.00.00.01");
			}
			// Start
			else if (args[i].trim().compareToIgnoreCase("-start") == 0)
			{
				pro.startRun();
			}
			else if (args[i].trim().compareToIgnoreCase("-stop") == 0)
			{
				pro.stopRun();
			}
		}
	}

	/**
	 * @return Returns the mainControlThread.
	 */
	public MainControlThread getMainControlThread()
	{
		return mainControlThread;
	}

	/**
	 * @param mainControlThread
	 *            The mainControlThread to set.
	 */
	public void setMainControlThread(MainControlThread mainControlThread)
	{
		this.mainControlThread = mainControlThread;
	}
}
