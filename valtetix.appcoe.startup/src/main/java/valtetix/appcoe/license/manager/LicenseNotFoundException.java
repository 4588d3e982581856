/*
 * Checked exception carrying only a message; the client's message names the host and port that
 * gave no answer.
 */
package valtetix.appcoe.license.manager;

/**
 * Thrown when no licence server answers.
 */
public class LicenseNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public LicenseNotFoundException(String message) {
		super(message);
	}
}
