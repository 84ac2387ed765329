/*
 * Starts webapps in the shared Jetty server with different log4j/context-name env-entries and
 * compares the repositories their code sees through repositoryOf. Webapp a declares
 * Log4jInitContextListener and is started once before the tests. The others declare no listener,
 * yet they still get separate repositories per name. Stopping a must print a detach message to the
 * captured System.out and log a shutdown line at DEBUG into that repository.
 */
package com.cyrero.log4j.utils.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggerRepository;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyrero.log4j.utils.JettyTestSupport;

public class Log4jInitContextListenerTest extends JettyTestSupport {

	private static WebAppContext	a;

	@BeforeClass
	public static void startListenerWebapp() throws Exception {

		a = start("/a", "<listener><listener-class>" + Log4jInitContextListener.class.getName()
				+ "</listener-class></listener>", "log4j/context-name", "a");
	}

	@Test
	public void eachContextNameGetsItsOwnRepository() throws Exception {

		LoggerRepository b = repositoryOf(start("/b", "", "log4j/context-name", "b"));
		LoggerRepository c = repositoryOf(start("/c", "", "log4j/context-name", "c"));
		assertNotSame(b, c);
		// A second webapp with the same name c gets the very same repository object, so
		// repositories are keyed by name rather than by webapp.
		assertSame(c, repositoryOf(start("/c2", "", "log4j/context-name", "c")));
	}

	@Test
	public void contextDestroyedDetachesAndShutsDownTheRepository() throws Exception {

		LoggerRepository repository = repositoryOf(a);
		StringWriter log = new StringWriter();
		repository.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		a.stop();
		assertTrue(out.toString().contains("About to detach logger context named [a]."));
		assertEquals("DEBUG - About to shutdown logger repository named [a].\n", log.toString());
		assertFalse(repository.getRootLogger().getAllAppenders().hasMoreElements());
		// A new webapp that reuses the name a gets a fresh repository, so stopping a removed the
		// old one from the lookup by name.
		assertNotSame(repository, repositoryOf(start("/a2", "", "log4j/context-name", "a")));
	}

	@Test
	public void callersWithNoContextNameShareTheDefaultRepository() throws Exception {

		LoggerRepository repository = repositoryOf(start("/d", ""));
		// With no context name, the webapp sees the same repository that LogManager gives this
		// test thread.
		assertSame(repository, LogManager.getLoggerRepository());
		assertEquals(Level.DEBUG, repository.getRootLogger().getLevel());
		assertFalse(repository.getRootLogger().getAllAppenders().hasMoreElements());
		assertNotSame(repository, repositoryOf(start("/e", "", "log4j/context-name", "e")));
	}
}
