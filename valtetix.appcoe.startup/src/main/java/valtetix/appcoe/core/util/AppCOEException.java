/*
 * Logging happens in the constructor, so an instance is logged even if it is never thrown.
 */
package valtetix.appcoe.core.util;

import org.eclipse.core.runtime.Platform;

/**
 * The product's exception; creating it writes the cause to the Eclipse error log.
 */
public class AppCOEException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppCOEException(Throwable cause) {
		super(cause);
		// A null cause throws NullPointerException here.
		Platform.getLog(AppCOEException.class).error(cause.getMessage(), cause);
	}
}
