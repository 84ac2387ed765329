/*
 * Logs each request's URL and all its parameters at trace level, then always passes the request
 * down the chain. The message is built only when trace is enabled, so the filter adds little cost
 * otherwise. The init and destroy methods hold no state and do nothing.
 */
package com.cyrero.log4j.utils.filter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class Log4jParameterServletFilter implements Filter {

	protected static Logger	log	= Logger.getLogger(Log4jParameterServletFilter.class);

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {

		// Checking the level first skips the string building on every request when trace is off.
		if (log.isTraceEnabled()) {
			// The cast requires an HTTP request, because getRequestURL and the parameter map come
			// from HttpServletRequest.
			HttpServletRequest httpRequest = (HttpServletRequest) request;

			StringBuffer buffer = new StringBuffer();

			buffer.append("Request submitted to ").append(httpRequest.getRequestURL());

			Map parameterMap = httpRequest.getParameterMap();
			if (parameterMap.isEmpty()) {
				buffer.append(" with no parameter.");
			}
			else {
				buffer.append(" with the following parameters:");
				// Each entry maps a parameter name to a String array of its values. For example,
				// ?a=1&a=2&b=3 adds the lines "a : [1, 2]" and "b : [3]".
				Iterator itParameter = parameterMap.entrySet().iterator();
				while (itParameter.hasNext()) {
					Map.Entry entry = (Map.Entry) itParameter.next();
					buffer.append("\n\t").append(entry.getKey()).append(" : [");
					String[] parameterValues = (String[]) entry.getValue();
					for (int i = 0; i < parameterValues.length; i++) {
						buffer.append(parameterValues[i]);
						// The separator goes only between values, so the last value is followed
						// directly by "]".
						if (i + 1 < parameterValues.length) {
							buffer.append(", ");
						}
					}

					buffer.append("]");
				}

			}
			log.trace(buffer);
		}

		// This runs whether or not anything was logged.
		filterChain.doFilter(request, response);
	}

	public void destroy() {

	}

	public void init(FilterConfig config) throws ServletException {

	}

}
