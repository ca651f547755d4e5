// Stand-in for the data server's client library, written for this project.
package de.valmevel.networking.client;

import de.valmevel.networking.comm.Certificate;
import de.valmevel.networking.comm.RemoteDataServer;
import de.valmevel.networking.comm.exceptions.ConnectionLossReason;
import de.valmevel.networking.comm.exceptions.LoginException;
import de.valmevel.networking.comm.statement.SerializableStatement;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * {@link Client} that reaches the data server through the RMI registry at host and port.
 */
public class RMIClient implements Client {
	private final String host;
	private final int port;
	private final String serverName;
	private final Certificate certificate;
	private ConnectionListener listener;
	/**
	 * The server while logged in, otherwise null.
	 */
	private RemoteDataServer server;
	private long session;

	public RMIClient(String host, int port, String serverName, Certificate certificate) {
		this.host = host;
		this.port = port;
		this.serverName = serverName;
		this.certificate = certificate;
	}

	/**
	 * Looks the server up and logs in. A failure here is only thrown, the listener is not told.
	 */
	@Override
	public void connectToServer(ConnectionListener listener) throws RemoteException, LoginException {
		this.listener = listener;
		try {
			RemoteDataServer remote = (RemoteDataServer) LocateRegistry.getRegistry(host, port).lookup(serverName);
			session = remote.login(certificate);
			server = remote;
		}
		catch (NotBoundException e) {
			throw new RemoteException("Unter " + host + ":" + port + " ist kein " + serverName + " angemeldet.", e);
		}
	}

	@Override
	public boolean isConnected() {
		return server != null;
	}

	@Override
	public void executeStatement(SerializableStatement statement) throws RemoteException, SQLException {
		try {
			server().executeStatement(session, statement);
		}
		catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public ResultSet executeQuery(SerializableStatement statement) throws RemoteException, SQLException {
		try {
			return server().executeQuery(session, statement);
		}
		catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public long executeInsert(SerializableStatement statement) throws RemoteException, SQLException {
		try {
			return server().executeInsert(session, statement);
		}
		catch (RemoteException e) {
			throw lost(e);
		}
	}

	@Override
	public void disconnect() throws RemoteException {
		RemoteDataServer remote = server;
		server = null;
		if (remote != null) {
			remote.logout(session);
		}
	}

	private RemoteDataServer server() throws ConnectException {
		if (server == null) {
			throw new ConnectException("Keine Verbindung zum Server.");
		}
		return server;
	}

	/**
	 * Marks the client as not connected and tells the listener, once per connection. The caller
	 * then throws the exception, so an exception of the listener itself is dropped here.
	 */
	private RemoteException lost(RemoteException e) {
		if (server != null) {
			server = null;
			try {
				listener.onConnectionLoss(ConnectionLossReason.NETWORK_FAILURE);
			}
			catch (RuntimeException ex) {
			}
		}
		return e;
	}
}
