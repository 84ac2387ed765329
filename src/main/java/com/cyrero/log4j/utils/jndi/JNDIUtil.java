/*
 * Holds an optional JNDI environment and lazily builds one InitialContext from it. It also offers
 * a lookup helper that returns null instead of throwing.
 */
package com.cyrero.log4j.utils.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JNDIUtil {

	private Hashtable	environment;
	private Context		ctx;

	public Context getInitialContext() throws NamingException {

		// The context is created on the first call from whatever environment is set at that
		// moment; later calls reuse it.
		if (ctx == null) {
			ctx = new InitialContext(getEnvironment());
		}
		return ctx;
	}

	public Object lookup(Context ctx, String name) {

		if (ctx == null) {
			return null;
		}

		// On a NamingException the name is printed and null is returned, so callers must test for
		// null.
		try {
			return ctx.lookup(name);
		}
		catch (NamingException e) {
			System.out.println("Failed to get " + name);
		}
		return null;
	}

	public Hashtable getEnvironment() {

		return environment;
	}

	public void setEnvironment(Hashtable environment) {

		this.environment = environment;
	}
}
