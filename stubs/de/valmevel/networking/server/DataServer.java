// Stand-in for the data server, written for this project.
package de.valmevel.networking.server;

import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.networking.comm.Certificate;
import de.valmevel.networking.comm.RemoteDataServer;
import de.valmevel.networking.comm.exceptions.LoginException;
import de.valmevel.networking.comm.exceptions.LoginFailureReason;
import de.valmevel.networking.comm.statement.SerializableStatement;

import java.io.File;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Data server: runs the statements of logged-in clients on an embedded H2 database.
 * <p>
 * Start: {@code DataServer [port [password [folder [test]]]]}, by default port
 * {@link TestLabel#REGISTRY_PORT}, an empty password, folder {@code data-server} and test
 * {@link TestLabel#TEST_NAME}.
 */
public class DataServer implements RemoteDataServer {
	/**
	 * Keeps the exported server from being collected.
	 */
	private static DataServer server;
	private final String password;
	private final String test;
	private final Connection connection;
	private final HashSet<Long> sessions = new HashSet<Long>();
	private final SecureRandom random = new SecureRandom();

	public DataServer(String password, String folder, String test) throws SQLException {
		this.password = password;
		this.test = test;
		connection = DriverManager.getConnection("jdbc:h2:" + new File(folder, "data").getAbsolutePath());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : TestLabel.REGISTRY_PORT;
		server = new DataServer(args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "data-server",
				args.length > 3 ? args[3] : TestLabel.TEST_NAME);
		Registry registry = LocateRegistry.createRegistry(port);
		registry.bind(TestLabel.VENDOR, UnicastRemoteObject.exportObject(server, port));
		System.out.println("Datenserver bereit auf Port " + port);
		// runs until the process is ended, also under exec:java
		Thread.sleep(Long.MAX_VALUE);
	}

	@Override
	public synchronized long login(Certificate certificate) throws LoginException {
		if (!test.equals(certificate.getTestName())) {
			throw new LoginException(LoginFailureReason.PROGRAM_NOT_SUPPORTED_BY_SERVER);
		}
		if (!password.equals(certificate.getPassword())) {
			throw new LoginException(LoginFailureReason.WRONG_PASSWORD);
		}
		long session = random.nextLong();
		sessions.add(session);
		return session;
	}

	@Override
	public synchronized void logout(long session) {
		sessions.remove(session);
	}

	@Override
	public synchronized void executeStatement(long session, SerializableStatement statement) throws NoSuchObjectException, SQLException {
		try (PreparedStatement ps = prepare(session, statement)) {
			ps.execute();
		}
	}

	@Override
	public synchronized CachedRowSet executeQuery(long session, SerializableStatement statement) throws NoSuchObjectException, SQLException {
		try (PreparedStatement ps = prepare(session, statement)) {
			CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
			rows.populate(ps.executeQuery());
			return rows;
		}
	}

	@Override
	public synchronized long executeInsert(long session, SerializableStatement statement) throws NoSuchObjectException, SQLException {
		try (PreparedStatement ps = prepare(session, statement)) {
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			return keys.getLong(1);
		}
	}

	private PreparedStatement prepare(long session, SerializableStatement statement) throws NoSuchObjectException, SQLException {
		if (!sessions.contains(session)) {
			throw new NoSuchObjectException("Keine gültige Sitzung.");
		}
		PreparedStatement ps = connection.prepareStatement(statement.getSql(), Statement.RETURN_GENERATED_KEYS);
		for (Map.Entry<Integer, Object> parameter : statement.getParameters().entrySet()) {
			ps.setObject(parameter.getKey(), parameter.getValue());
		}
		return ps;
	}
}
