/*
 * Looks up Spring's RequestContextHolder methods by reflection once, when the class loads, and
 * then reads or replaces the current request attributes through them. A failed lookup leaves a
 * method handle null. The public method using that handle then returns null or does nothing
 * instead of throwing. The read path unwraps JrRequestAttributes into their cacheable form.
 */
package org.springframework.beans;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.spring.JrRequestAttributes;

/**
 * Reflective access to the request attributes held by Spring's RequestContextHolder.
 * 
 */
public class JrSpringRequestContext {
	private static final Logger log = LoggerFactory.getLogger("Spring");

	/**
	 * Null when the holder class or method could not be resolved during static initialization;
	 * each public method checks its handle before invoking.
	 */
	private static final Method getRequestAttributes;
	private static final Method setRequestAttributes;

	static {
		// Temporaries let the final fields be assigned exactly once after the try, even when an
		// exception is caught part-way through the lookups.
		Method getRequestAttributesTemp = null;
		Method setRequestAttributesTemp = null;
		try {
			Class<?> classRequestContextHolder = Class
					.forName("org.springframework.web.context.request.RequestContextHolder");
			getRequestAttributesTemp = classRequestContextHolder
					.getDeclaredMethod("currentRequestAttributes");
			// If this lookup throws, the getter may already be resolved, so reading can still work
			// while setting stays disabled.
			setRequestAttributesTemp = getSetRequestAttributesMethod(classRequestContextHolder);
		} catch (Exception e) {
			log.error("JrSpringRequestContext initialization failed with ", e);
		}
		getRequestAttributes = getRequestAttributesTemp;
		setRequestAttributes = setRequestAttributesTemp;
	}

	public static Object getRequestAttributes() {
		try {
			if (getRequestAttributes == null) { // method lookup failed during initialization
				return null;
			}
			Object requestAttributes = getRequestAttributes.invoke(null);
			// Values that are not JrRequestAttributes, including null, are returned unchanged.
			if (!(requestAttributes instanceof JrRequestAttributes)) {
				return requestAttributes;
			}
			return ((JrRequestAttributes) requestAttributes)
					.jrCacheableRequestAttributes();
		} catch (InvocationTargetException e) {
			// Spring's currentRequestAttributes throws IllegalStateException when no request is
			// bound to the thread; that expected case is logged at info level, while other
			// failures are logged as errors, and both yield null.
			if (e.getCause() instanceof IllegalStateException) {
				log.info("RequestAttributes are null");
				return null;
			} else {
				log.error("Failed getting request attributes", e);
				return null;
			}
		} catch (Exception e) {
			log.error("Failed getting request attributes", e);
			return null;
		}
	}

	public static void setRequestAttributes(Object requestAttributes) {
		try {
			if (setRequestAttributes != null) {// method lookup failed during initialization otherwise
				// Boolean.FALSE fills the boolean parameter of whichever setRequestAttributes
				// overload was resolved, so the attributes are not made inheritable by child
				// threads.
				setRequestAttributes.invoke(null, requestAttributes, Boolean.FALSE);
			}
		} catch (Exception e) {
			log.error("Failed setting request attributes", e);
		}
	}

	/**
	 * Acquire the method for setting the request attributes from RequestContextHolder
	 * 
	 */
	private static Method getSetRequestAttributesMethod(Class<?> classRequestContextHolder)
			throws ClassNotFoundException, NoSuchMethodException
	{
		// If AbstractRequestAttributes is absent, this throws before either overload is tried, and
		// the static initializer leaves the setter null.
		Class<?> classAbstractRequestAttributes = Class
				.forName("org.springframework.web.context.request.AbstractRequestAttributes");
		try {
			return classRequestContextHolder
					.getDeclaredMethod("setRequestAttributes",
							classAbstractRequestAttributes, boolean.class);
		} catch (NoSuchMethodException e1) {
			// Fall back to the variant taking the RequestAttributes interface
			Class<?> classRequestAttributes = Class
					.forName("org.springframework.web.context.request.RequestAttributes");
			return classRequestContextHolder
					.getDeclaredMethod("setRequestAttributes",
							classRequestAttributes, boolean.class);
		}
	}
}
