/*
 * Exercises JNDIUtil directly, with no webapp around it, so getInitialContext uses whichever
 * provider the class path names. The first test shows the context is built once and cached: an
 * environment set after the first call has no effect. The second shows that lookup returns null
 * both for a null context and for an unbound name, and prints a failure line only in the second
 * case.
 */
package com.cyrero.log4j.utils.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.naming.Context;

import org.junit.Test;

/**
 * Through Jetty's JNDI provider, named by the jndi.properties that it ships.
 */
public class JNDIUtilTest {

	@Test
	public void initialContextIsBuiltOnceFromTheEnvironmentSetBefore() throws Exception {

		JNDIUtil jndiUtil = new JNDIUtil();
		Hashtable<String, String> environment = new Hashtable<String, String>();
		environment.put("first", "yes");
		jndiUtil.setEnvironment(environment);
		Context ctx = jndiUtil.getInitialContext();
		jndiUtil.setEnvironment(new Hashtable<String, String>());
		assertSame(ctx, jndiUtil.getInitialContext());
		assertEquals("yes", ctx.getEnvironment().get("first"));
	}

	@Test
	public void lookupGivesTheBoundObjectOrNull() throws Exception {

		JNDIUtil jndiUtil = new JNDIUtil();
		Context ctx = jndiUtil.getInitialContext();
		ctx.bind("bound", "value");
		assertEquals("value", jndiUtil.lookup(ctx, "bound"));
		assertNull(jndiUtil.lookup(null, "bound"));
		// System.out is replaced just before the failing lookup, so the expected message must be
		// the whole captured text.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		assertNull(jndiUtil.lookup(ctx, "missing"));
		assertEquals("Failed to get missing\n", out.toString());
	}
}
