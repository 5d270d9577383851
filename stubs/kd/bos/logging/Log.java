// Stand-in for the platform's logger: hands on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
	private final Logger logger;

	Log(Logger logger)
	{
		this.logger = logger;
	}

	public void info(String msg)
	{
		logger.info(msg);
	}

	public void error(String msg)
	{
		logger.severe(msg);
	}

	public void error(String msg, Throwable t)
	{
		logger.log(Level.SEVERE, msg, t);
	}
}
