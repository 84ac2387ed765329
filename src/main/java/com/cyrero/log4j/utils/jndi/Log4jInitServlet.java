/*
 * Installs a Log4jJNDISelector as log4j's repository selector when the servlet is initialized, as
 * a load-on-startup alternative to the context listener.
 */
package com.cyrero.log4j.utils.jndi;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.LogManager;
import org.apache.log4j.spi.RepositorySelector;

public class Log4jInitServlet extends HttpServlet {

	public void init() throws ServletException {

		super.init();

		System.out.println("Initializing Log4j from load-on-startup " + Log4jInitServlet.class.getName() + "...");

		RepositorySelector selector = new Log4jJNDISelector();
		// A fresh, unkept guard is passed. If a selector was already installed with another guard,
		// LogManager throws.
		LogManager.setRepositorySelector(selector, new Object());
	}

	public String getServletInfo() {

		return "Log4j Init Servlet";
	}

}
