// Stand-in for the data server's remote interface, written for this project.
package de.valmevel.networking.comm;

import de.valmevel.networking.comm.exceptions.LoginException;
import de.valmevel.networking.comm.statement.SerializableStatement;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;

/**
 * Remote interface of the data server. A login returns the session that the other calls name.
 */
public interface RemoteDataServer extends Remote {

	long login(Certificate certificate) throws RemoteException, LoginException;

	void logout(long session) throws RemoteException;

	void executeStatement(long session, SerializableStatement statement) throws RemoteException, SQLException;

	CachedRowSet executeQuery(long session, SerializableStatement statement) throws RemoteException, SQLException;

	/**
	 * @return the generated key of the inserted row
	 */
	long executeInsert(long session, SerializableStatement statement) throws RemoteException, SQLException;
}
