// Stand-in for the data server's client library, written for this project.
package de.valmevel.networking.client;

import de.valmevel.networking.comm.exceptions.ConnectionLossReason;

/**
 * Is told when the connection to the data server is lost.
 */
public interface ConnectionListener {

	void onConnectionLoss(ConnectionLossReason reason);
}
