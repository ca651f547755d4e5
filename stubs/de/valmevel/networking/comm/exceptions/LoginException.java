// Stand-in for the data server's client library, written for this project.
package de.valmevel.networking.comm.exceptions;

/**
 * Thrown when the data server refuses a login.
 */
public class LoginException extends Exception {
	private static final long serialVersionUID = 1L;
	private final LoginFailureReason reason;

	public LoginException(LoginFailureReason reason) {
		super("Login abgelehnt: " + reason);
		this.reason = reason;
	}

	public LoginFailureReason getReason() {
		return reason;
	}
}
