/*
 * Starts the example webapp once for the class, from its source directory and its own web.xml. The
 * tests then check it through the shared local connector and the captured System.out. Its
 * env-entries must set the root to TRACE with a console appender, and its filter must write one
 * TRACE line per request. The get helper clears the captured output before each request, so each
 * test reads only what that request logged. The level is lowered in one test and restored in a
 * finally block, so later tests still see TRACE.
 */
package com.cyrero.log4j.utils.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyrero.log4j.utils.JettyTestSupport;

/**
 * The example webapp: its env-entries configure its repository, and its filter traces requests.
 */
public class ExampleWebappTest extends JettyTestSupport {

	private static final String		TRACE	= "TRACE " + Log4jParameterServletFilter.class.getName()
													+ " - Request submitted to http://";
	private static WebAppContext	example;

	@BeforeClass
	public static void startExample() throws Exception {

		example = webapp("/example", "src/example/webapp", "src/example/webapp/WEB-INF/web.xml");
		example.start();
	}

	private static String get(String uri) throws Exception {

		out.reset();
		String response = connector.getResponse("GET /example/index.html" + uri + " HTTP/1.0\r\n\r\n");
		assertTrue(response, response.contains("200 OK") && response.contains("log4j example"));
		return out.toString();
	}

	@Test
	public void envEntriesConfigureTheRepository() {

		Logger root = repositoryOf(example).getRootLogger();
		assertEquals(Level.TRACE, root.getLevel());
		ConsoleAppender appender = (ConsoleAppender) root.getAppender("A1");
		assertEquals("%-5p %c - %m%n", ((PatternLayout) appender.getLayout()).getConversionPattern());
	}

	@Test
	public void filterTracesEachParameterWithItsValues() throws Exception {

		String log = get("?a=1&a=2");
		assertTrue(log, log.startsWith(TRACE)
				&& log.endsWith("/example/index.html with the following parameters:\n\ta : [1, 2]\n"));
	}

	@Test
	public void filterTracesNoParameterAndNothingWithTraceOff() throws Exception {

		String log = get("");
		assertTrue(log, log.startsWith(TRACE) && log.endsWith("/example/index.html with no parameter.\n"));
		repositoryOf(example).getRootLogger().setLevel(Level.DEBUG);
		try {
			assertEquals("", get("?a=1"));
		}
		finally {
			repositoryOf(example).getRootLogger().setLevel(Level.TRACE);
		}
	}
}
