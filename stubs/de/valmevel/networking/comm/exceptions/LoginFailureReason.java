// Stand-in for the data server's client library, written for this project.
package de.valmevel.networking.comm.exceptions;

/**
 * Reasons why the data server refused a login.
 */
public enum LoginFailureReason {
	CERTIFICATE_EXPIRED, PROGRAM_NOT_SUPPORTED_BY_SERVER, TOO_MANY_CLIENTS_ALREADY_CONNECTED, WRONG_PASSWORD
}
