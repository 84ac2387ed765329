package com.cyrero.log4j.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs webapps in an embedded Jetty 9.4 that binds their web.xml env-entries under java:comp/env,
 * with this library on the container's class path; System.out is captured.
 */
public abstract class JettyTestSupport {

	@ClassRule
	public static TemporaryFolder					tmp			= new TemporaryFolder();
	protected static final ByteArrayOutputStream	out			= new ByteArrayOutputStream();
	private static final Server						server		= new Server();
	protected static final LocalConnector			connector	= new LocalConnector(server);
	private static final ContextHandlerCollection	contexts	= new ContextHandlerCollection();

	@BeforeClass
	public static void startServer() throws Exception {

		System.setOut(new PrintStream(out, true));
		server.addConnector(connector);
		server.setHandler(contexts);
		server.start();
	}

	/**
	 * A webapp at the path, not started yet, whose web.xml holds the elements and a String
	 * env-entry for each name and value pair.
	 */
	protected static WebAppContext webapp(String path, String elements, String... env) throws Exception {

		StringBuilder xml = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">");
		xml.append(elements);
		for (int i = 0; i < env.length; i += 2) {
			xml.append("<env-entry><env-entry-name>").append(env[i]).append("</env-entry-name>");
			xml.append("<env-entry-type>java.lang.String</env-entry-type><env-entry-value>").append(env[i + 1]);
			xml.append("</env-entry-value></env-entry>");
		}
		File descriptor = file("web.xml", xml.append("</web-app>").toString());
		return webapp(path, descriptor.getParent(), descriptor.getPath());
	}

	/**
	 * A webapp at the path, not started yet, served from the directory with the given web.xml.
	 */
	protected static WebAppContext webapp(String path, String dir, String descriptor) {

		WebAppContext app = new WebAppContext(dir, path);
		app.setDescriptor(descriptor);
		app.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new EnvConfiguration(), new PlusConfiguration() });
		contexts.addHandler(app);
		return app;
	}

	protected static WebAppContext start(String path, String elements, String... env) throws Exception {

		WebAppContext app = webapp(path, elements, env);
		app.start();
		return app;
	}

	protected static File file(String name, String text) throws Exception {

		File f = new File(tmp.newFolder(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * The repository of a logger got by code running in the webapp.
	 */
	protected static LoggerRepository repositoryOf(WebAppContext app) {

		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(app.getClassLoader());
		try {
			return Logger.getLogger("test").getLoggerRepository();
		}
		finally {
			thread.setContextClassLoader(loader);
		}
	}
}
