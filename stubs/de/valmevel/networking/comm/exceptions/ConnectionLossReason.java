// Stand-in for the data server's client library, written for this project.
package de.valmevel.networking.comm.exceptions;

/**
 * Reasons why a connection to the data server ended.
 */
public enum ConnectionLossReason {
	KICKED_BY_IDLE_TIMEOUT, KICKED_BY_SERVER, NETWORK_FAILURE, SERVER_SHUTDOWN
}
