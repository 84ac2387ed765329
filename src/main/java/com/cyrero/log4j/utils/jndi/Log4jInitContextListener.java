/*
 * Installs a Log4jJNDISelector as log4j's repository selector when the webapp starts. When it
 * stops, the listener reads this webapp's JNDI context name, takes that repository out of the
 * selector and shuts it down. The selector field links the two callbacks: contextDestroyed
 * detaches only if contextInitialized ran on the same instance.
 */
package com.cyrero.log4j.utils.jndi;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;

public class Log4jInitContextListener implements ServletContextListener {

	private RepositorySelector	selector;

	public void contextDestroyed(ServletContextEvent event) {

		String loggingContextName = null;
		JNDIUtil jndiUtil = new JNDIUtil();
		try {
			Context initCtx = jndiUtil.getInitialContext();
			Context envCtx = (Context) initCtx.lookup(Log4jJNDISelector.JAVA_COMP_ENV);
			// A missing name gives null through JNDIUtil. A failure in the two lookups above is
			// swallowed and also leaves it null, so nothing is detached.
			loggingContextName = (String) jndiUtil.lookup(envCtx, Log4jJNDISelector.LOG4J_JNDI_CONTEXT);
		}
		catch (NamingException ne) {

		}

		if (loggingContextName != null) {
			System.out.println("About to detach logger context named [" + loggingContextName + "].");
			// The type check is needed because detachRepository exists only on Log4jJNDISelector.
			if (selector != null && selector instanceof Log4jJNDISelector) {
				LoggerRepository lr = ((Log4jJNDISelector) selector).detachRepository(loggingContextName);
				if (lr != null) {
					// This message goes through the repository that is about to be shut down, so
					// it is written before shutdown closes its appenders.
					Logger logger = lr.getLogger(this.getClass().getName());
					logger.debug("About to shutdown logger repository named [" + loggingContextName + "].");
					lr.shutdown();
				}
			}
		}
	}

	public void contextInitialized(ServletContextEvent event) {

		System.out.println("Initializing Log4j from servlet context listener "
				+ Log4jInitContextListener.class.getName() + "...");
		selector = new Log4jJNDISelector();
		// The guard object is not kept. LogManager rejects a later setRepositorySelector call that
		// passes a different guard, so no other code can replace this selector afterwards.
		LogManager.setRepositorySelector(selector, new Object());
	}
}
