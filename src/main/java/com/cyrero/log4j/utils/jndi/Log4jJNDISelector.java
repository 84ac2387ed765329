/*
 * Keeps one log4j Hierarchy per JNDI context name and creates and configures it the first time
 * that name is asked for. getLoggerRepository reads the name from the webapp's environment,
 * falling back to a default name. A new repository is configured from a URL resource, from a bound
 * Properties object, or from the env-entries under "log4j" flattened into property keys.
 * detachRepository removes an entry so its owner can shut it down.
 */
package com.cyrero.log4j.utils.jndi;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.Configurator;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;

/**
 * Per-webapp logging takes place.
 * Selects the repository by reading the JNDI parameter called "log4j/context-name"
 * from the webapp's environment.
 *
 */
public class Log4jJNDISelector implements RepositorySelector {

	public static final String	JAVA_COMP_ENV							= "java:comp/env";
	public final static String	LOG4J_JNDI_CONTEXT						= "log4j/context-name";
	public final static String	JNDI_CONFIGURATION_RESOURCE				= "log4j/configuration-resource";
	public final static String	JNDI_CONFIGURATOR_CLASS					= "log4j/configurator-class";
	public static final String	DEFAULT_REPOSITORY_NAME					= "default-log4j-context";

	/**
	 * This maps a context name to its Hierarchy. A Hashtable is used so that detachRepository,
	 * which is not synchronized, still gets synchronized map access.
	 */
	private Map					ht										= new Hashtable();

	@SuppressWarnings("unchecked")
	public synchronized LoggerRepository getLoggerRepository() {

		String loggingContextName = null;
		JNDIUtil jndiUtil = new JNDIUtil();
		try {
			Context initCtx = jndiUtil.getInitialContext();
			Context envCtx = (Context) initCtx.lookup(JAVA_COMP_ENV);
			// Unlike the later lookups, this one calls the context directly, so a missing entry
			// throws. The exception is caught and the name stays null.
			loggingContextName = (String) envCtx.lookup(LOG4J_JNDI_CONTEXT);
		}
		catch (NamingException ne) {

		}

		if (loggingContextName == null) {
			loggingContextName = DEFAULT_REPOSITORY_NAME;
		}

		Hierarchy h = (Hierarchy) ht.get(loggingContextName);

		if (h == null) {
			System.out.println("loggingContextName is [" + loggingContextName + "]");
			// The root logger starts at DEBUG until the configuration below changes it.
			h = new Hierarchy(new RootLogger(Level.DEBUG));

			// The hierarchy is stored before it is configured. If configuration fails, the same
			// unconfigured hierarchy is still returned now and reused on later calls without a
			// retry.
			ht.put(loggingContextName, h);

			try {
				Context initCtx = jndiUtil.getInitialContext();
				Context envCtx = (Context) initCtx.lookup(JAVA_COMP_ENV);
				URL url = null;
				// When a resource string is set, the properties path is not tried. If the string
				// is not a valid URL, url stays null and the repository is left unconfigured.
				String configResourceStr = (String) jndiUtil.lookup(envCtx, JNDI_CONFIGURATION_RESOURCE);
				if (configResourceStr != null) {

					try {
						url = new URL(configResourceStr);
					}
					catch (MalformedURLException ex) {

					}

					if (url != null) {
						System.out.println("Using URL [" + url + "] for automatic log4j configuration of repository "
								+ loggingContextName);

						String configuratorClassName = (String) jndiUtil.lookup(envCtx, JNDI_CONFIGURATOR_CLASS);
						selectAndConfigure(url, configuratorClassName, h);
					}

				}
				else {
					// A Properties object bound under this name takes precedence over the
					// individual env-entries.
					Properties props = (Properties) jndiUtil.lookup(envCtx, "log4j/Log4jPropertiesFactory");
					// With no Properties bound, the env-entries under "log4j" give them.
					if (props == null) {
						props = toLog4jProperties(listAllBindings(envCtx, "log4j"));
					}

					if (props != null) {
						System.out.println(props);
						PropertyConfigurator configurator = new PropertyConfigurator();
						configurator.doConfigure(props, h);
					}
				}

			}
			catch (NamingException ex) {
				ex.printStackTrace();
			}

		}

		return h;
	}

	/**
	 * Lists all the non-context bindings found under the given name, descending into sub-contexts.
	 *  
	 * @param ctx
	 * @param name
	 * @return List of bindings
	 * 
	 * @throws NamingException
	 */
	private List listAllBindings(Context ctx, String name) throws NamingException {

		List result = new LinkedList();
		NamingEnumeration bindings = ctx.listBindings(name);
		while (bindings.hasMore()) {
			Binding b = (Binding) bindings.next();
			// This prefixes the parent path. For example, binding "rootLogger" under "log4j"
			// becomes "log4j/rootLogger", so names at any depth keep all their segments.
			String compositeName = ctx.composeName(b.getName(), name);
			b.setName(compositeName);
			if (b.getObject() instanceof Context) {
				// The recursion lists relative to the same ctx, using the full composed path.
				result.addAll(listAllBindings(ctx, b.getName()));
			}
			else {

				System.out.println("name: " + b.getName() + ", object bound:" + b.getObject());

				result.add(b);
			}
		}

		return result;
	}

	/**
	 * Returns a <tt>Properties</tt> object containing the key=value pairs from a list of <tt>Binding</tt>s.
	 *  
	 * @param bindings
	 * @return Properties object
	 */
	private Properties toLog4jProperties(List bindings) {

		Properties props = new Properties();
		String dollarSign = ".$";

		for (Iterator iter = bindings.iterator(); iter.hasNext();) {

			Binding elem = (Binding) iter.next();
			String key = elem.getName();
			// For example, "log4j/appender/A1/layout" becomes "log4j.appender.A1.layout", and
			// "log4j/appender/A1/$" becomes "log4j.appender.A1" after the ".$" suffix is removed.
			// This lets a key that has sub-keys also carry a value.
			key = key.replace('/', '.');
			if (key.endsWith(dollarSign)) {
				key = key.substring(0, key.length() - dollarSign.length());
			}

			System.out.println("key: " + key + ", value: " + (String) elem.getObject());
			// Every bound value is cast to String, so a non-String value throws
			// ClassCastException.
			props.setProperty(key, (String) elem.getObject());
		}

		return props;
	}

	private void selectAndConfigure(URL url, String clazz, LoggerRepository repository) {

		Configurator configurator = null;
		String filename = url.getFile();

		// With no configurator class named, the file extension decides. For example,
		// "file:/conf/log4j.xml" gets DOMConfigurator and "file:/conf/log4j.properties" falls
		// through to PropertyConfigurator.
		if (clazz == null && filename != null && filename.endsWith(".xml")) {
			clazz = org.apache.log4j.xml.DOMConfigurator.class.getName();
		}
		if (clazz != null) {
			System.out.println("Preferred configurator class: " + clazz);
			try {
				configurator = (Configurator) Class.forName(clazz).newInstance();
			}
			catch (InstantiationException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// If the named class cannot be instantiated, the repository is left unconfigured.
			if (configurator == null) {
				System.out.println("Could not instantiate configurator [" + clazz + "].");
				return;
			}
		}
		else {
			configurator = new PropertyConfigurator();
		}
		configurator.doConfigure(url, repository);
	}

	/**
	 * Removes the loggerRepository from the pool of repositories.
	 * This operation needs to be performed when a context is shutting down.
	 * @param contextName
	 * @return LoggerRepository that has been removed from the pool (can be null if it's not found)
	 */
	public LoggerRepository detachRepository(String contextName) {

		// The result is null if the name is unknown. The repository is not shut down here; the
		// caller does that.
		return (LoggerRepository) ht.remove(contextName);
	}

}
