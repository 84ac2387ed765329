/*
 * Checks that Log4jInitServlet, loaded on startup in webapp s, leads to separate repositories, and
 * how each later webapp's repository is configured from its env-entries.
 * log4j/configuration-resource holds a file URL written by url. A .xml file is read as XML and a
 * .properties file as properties, while log4j/configurator-class overrides that choice. A
 * malformed URL or an unknown configurator class leaves the root with no appenders, even when
 * log4j/rootLogger and appender entries are present.
 */
package com.cyrero.log4j.utils.jndi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyrero.log4j.utils.JettyTestSupport;

public class Log4jInitServletTest extends JettyTestSupport {

	/**
	 * Properties text that attaches a NullAppender named P to the root, so finding P shows that
	 * this text was applied.
	 */
	private static final String		PROPERTIES	= "log4j.rootLogger=INFO, P\nlog4j.appender.P=org.apache.log4j.varia.NullAppender";
	private static WebAppContext	s;

	@BeforeClass
	public static void startServletWebapp() throws Exception {

		s = start("/s", "<servlet><servlet-name>init</servlet-name><servlet-class>" + Log4jInitServlet.class.getName()
				+ "</servlet-class><load-on-startup>1</load-on-startup></servlet>", "log4j/context-name", "s");
	}

	private static Logger root(String path, String... env) throws Exception {

		return repositoryOf(start(path, "", env)).getRootLogger();
	}

	/**
	 * Writes the text into a fresh temporary folder and returns its file: URI, which is the form
	 * the configuration-resource env-entry takes in these tests.
	 */
	private static String url(String name, String text) throws Exception {

		return file(name, text).toURI().toString();
	}

	@Test
	public void loadOnStartupServletInstallsTheSelector() throws Exception {

		assertNotSame(repositoryOf(s), repositoryOf(start("/t", "", "log4j/context-name", "t")));
	}

	@Test
	public void xmlConfigurationResourceIsReadByDOMConfigurator() throws Exception {

		String xml = "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\"><appender name=\"X\" "
				+ "class=\"org.apache.log4j.varia.NullAppender\"/><root><appender-ref ref=\"X\"/></root></log4j:configuration>";
		assertNotNull(root("/xml", "log4j/context-name", "xml", "log4j/configuration-resource", url("log4j.xml", xml))
				.getAppender("X"));
	}

	@Test
	public void otherResourcesUsePropertyConfiguratorOrTheNamedClass() throws Exception {

		assertNotNull(root("/properties", "log4j/context-name", "properties", "log4j/configuration-resource",
				url("log4j.properties", PROPERTIES)).getAppender("P"));
		// The file is named log4j.xml but holds properties text, so finding P proves the
		// configurator-class entry overrides the choice made from the extension.
		assertNotNull(root("/named", "log4j/context-name", "named", "log4j/configuration-resource",
				url("log4j.xml", PROPERTIES), "log4j/configurator-class", PropertyConfigurator.class.getName())
				.getAppender("P"));
	}

	@Test
	public void badResourceOrConfiguratorLeavesTheRepositoryUnconfigured() throws Exception {

		assertFalse(root("/malformed", "log4j/context-name", "malformed", "log4j/configuration-resource", "no url",
				"log4j/rootLogger", "INFO, A", "log4j/appender/A/$", "org.apache.log4j.varia.NullAppender")
				.getAllAppenders().hasMoreElements());
		assertFalse(root("/unknown", "log4j/context-name", "unknown", "log4j/configuration-resource",
				url("log4j.properties", PROPERTIES), "log4j/configurator-class", "no.such.Configurator")
				.getAllAppenders().hasMoreElements());
		assertTrue(out.toString().contains("Could not instantiate configurator [no.such.Configurator]."));
	}

	@Test
	public void boundPropertiesWinOverEnvEntries() throws Exception {

		WebAppContext app = webapp("/bound", "", "log4j/context-name", "bound", "log4j/rootLogger", "INFO, E",
				"log4j/appender/E/$", "org.apache.log4j.varia.NullAppender");
		Properties properties = new Properties();
		properties.load(new StringReader(PROPERTIES));
		// Registered with the webapp before it starts, so the object is in place when the
		// repository is configured. The true flag lets it override a web.xml env-entry of the same
		// name.
		new EnvEntry(app, "log4j/Log4jPropertiesFactory", properties, true);
		app.start();
		assertNotNull(repositoryOf(app).getRootLogger().getAppender("P"));
		// P comes from the bound properties and E from the env-entries. Finding only P means the
		// bound object replaces the entries rather than being merged with them.
		assertNull(repositoryOf(app).getRootLogger().getAppender("E"));
	}
}
