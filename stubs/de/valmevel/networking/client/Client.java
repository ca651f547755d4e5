// Stand-in for the data server's client library, written for this project.
package de.valmevel.networking.client;

import de.valmevel.networking.comm.exceptions.LoginException;
import de.valmevel.networking.comm.statement.SerializableStatement;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Connection to a data server. A {@link RemoteException} means the server cannot be reached, an
 * {@link SQLException} that the server could not run the statement.
 */
public interface Client {

	void connectToServer(ConnectionListener listener) throws RemoteException, LoginException;

	boolean isConnected();

	void executeStatement(SerializableStatement statement) throws RemoteException, SQLException;

	ResultSet executeQuery(SerializableStatement statement) throws RemoteException, SQLException;

	/**
	 * @return the generated key of the inserted row
	 */
	long executeInsert(SerializableStatement statement) throws RemoteException, SQLException;

	void disconnect() throws RemoteException;
}
