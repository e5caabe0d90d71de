package jec.utils;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The library's log4j logger, named "jec". Without a log4j configuration (no appender on the root
 * logger) warnings and errors go to standard error and everything below WARN is dropped.
 */
public class AppLogger {

	private static final Logger logger = Logger.getLogger("jec");

	static {
		Logger root = Logger.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements()) {
			root.addAppender(new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p [%c] %m%n"),
					ConsoleAppender.SYSTEM_ERR));
			root.setLevel(Level.WARN);
		}
	}

	public static Logger getLogger() {
		return logger;
	}

}
