/*
 * Implements DataStore over a remote RMI connection: each operation fills a reusable or ad hoc
 * SerializableStatement with SQL and runs it through the shared static Client. The constructor
 * reads connection settings from user Preferences, prepares the statements and calls connect,
 * which builds a new RMIClient, logs in with a Certificate and creates the two tables if they are
 * missing. The record methods share one recovery path: on ConnectException or RemoteException they
 * reconnect and call themselves again, and if still offline they ask the user through
 * askForSettings and retry once that dialog has restored the connection. The static connecting
 * flag keeps concurrent reconnects apart, cause holds the German text of the last failure, and
 * TestLabel.blockDialog keeps a second connection dialog from opening.
 */
package de.valmevel.kabc2.computation;

import de.valmevel.kabc2.KABC2;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.PersonLabel;
import de.valmevel.kabc2.data.SessionLabel;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.gui.settings.SettingsDialog;
import de.valmevel.networking.client.Client;
import de.valmevel.networking.client.ConnectionListener;
import de.valmevel.networking.client.RMIClient;
import de.valmevel.networking.comm.Certificate;
import de.valmevel.networking.comm.exceptions.ConnectionLossReason;
import de.valmevel.networking.comm.exceptions.LoginException;
import de.valmevel.networking.comm.exceptions.LoginFailureReason;
import de.valmevel.networking.comm.statement.SerializableStatement;

import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

/**
 * RMI-based data store.
 * 
 */
public class ServerStore implements DataStore {

	/**
	 * {@link Client} used to connect to KABC2 server.
	 */
	private static volatile Client client;

	/**
	 * Reused for every insert. Its 14 parameters follow the column list in the SQL: name, birth
	 * year, month and day, comment, sex, address, medication, test id and modification time.
	 */
	private final SerializableStatement insertPerson;

	/**
	 * Same 14 values as insertPerson, plus the PERSONID as parameter 15 for the WHERE clause.
	 */
	private final SerializableStatement updatePerson;

	/**
	 * Reads the whole row, so getPerson addresses columns by their position in the table as
	 * created by createDatabase.
	 */
	private final SerializableStatement loadPerson;

	/**
	 * Row columns are read by position in getTestSession, so their order must match the
	 * KABC2SESSION table definition.
	 */
	private final SerializableStatement loadSession;

	/**
	 * Used by getTestSessionIndexes(long), which keeps only column 1, the SESSIONID.
	 */
	private final SerializableStatement loadSessionsOfPerson;

	/**
	 * Takes 45 parameters: PERSONID first, then the same values in the same order as
	 * updateSession. As a result, every index here is one higher than in updateSession.
	 */
	private final SerializableStatement insertSession;

	/**
	 * Takes 44 column values and the SESSIONID as parameter 45.
	 */
	private final SerializableStatement updateSession;

	/**
	 * Deletes a single session row by its id, given as parameter 1.
	 */
	private final SerializableStatement removeSession;

	/**
	 * User preferences node for the KABC2 package; connect reads the keys "ip", "port" and
	 * "password" from it each time it builds a client.
	 */
	private final Preferences prefs;

	/**
	 * German text of the most recent connection or login failure, shown to callers through
	 * getCause. Set to empty after a successful connect and whenever isConnected finds the client
	 * connected.
	 */
	private String cause = "";

	/**
	 * Static so all instances see it. connect sets it under the class lock and clears it when its
	 * attempt ends; a second caller that finds it set waits instead of starting its own attempt.
	 */
	public static volatile boolean connecting = false;

	/**
	 * {@link ConnectionListener} that catches a loss of connection and asks the
	 * user whether the connection settings should be adjusted or the program
	 * should be discontinued.
	 */
	private final ConnectionListener connectionListener = new ConnectionListener() {

		// Every reason except NETWORK_FAILURE only stores a cause and opens the settings question.
		// A network failure first tries to reconnect on its own and shows the question only if
		// that attempt fails.
		@Override
		public void onConnectionLoss(ConnectionLossReason reason) {
			// idle timeout
			if (reason == ConnectionLossReason.KICKED_BY_IDLE_TIMEOUT) {
				cause = "Die Verbindung wurde aufgrund längerer Inaktivität des Clients durch den Server getrennt.";
				askForSettings(
						"Die Verbindung wurde aufgrund längerer Inaktivität des Clients durch den Server getrennt."
								+ "\nWas möchten Sie tun?",
						"Verbindung beendet");
			}
			// kicked by server
			else if (reason == ConnectionLossReason.KICKED_BY_SERVER) {
				cause = "Am Server wurde Ihre Verbindung aktiv unterbrochen.";
				askForSettings("Am Server wurde Ihre Verbindung aktiv unterbrochen."
						+ "\nWas möchten Sie tun?", "Verbindung beendet");
			}
			// network failures
			else if (reason == ConnectionLossReason.NETWORK_FAILURE) {
				// still connected: nothing to do, otherwise try to reconnect
				try {
					// The loss may already have been repaired, for example by a retrying data
					// method that called connect first; in that case nothing is done.
					if (isConnected()) {
						return;
					}
					// Exceptions from this attempt are swallowed, because the isConnected check
					// below decides whether the user must be asked.
					connect();
				}
				catch (Exception e) {

				}
				finally {
					// Clearing the flag here also covers an exception thrown inside connect after
					// it set the flag. Otherwise later connect calls would spend their 5-second
					// wait on an attempt that no longer runs.
					connecting = false;
				}
				// Also reached when isConnected at the top returned false and connect failed. It
				// is skipped after the early return, because finally runs but the method has
				// already returned.
				if (!isConnected()) {
					cause = "Es gibt ein Verbindungsproblem. Der Server ist nicht mehr erreichbar.";
					askForSettings(
							"Es gibt ein Verbindungsproblem. Der Server ist nicht mehr erreichbar."
									+ "\nWas möchten Sie tun?",
							"Verbindung beendet");
				}
			}
			// server shutdown
			else if (reason == ConnectionLossReason.SERVER_SHUTDOWN) {
				cause = "Der Server wurde heruntergefahren und ist deshalb nicht mehr erreichbar.";
				askForSettings(
						"Der Server wurde heruntergefahren und ist deshalb nicht mehr erreichbar."
								+ "\nWas möchten Sie tun?",
						"Verbindung beendet");
			}
		}
	};

	/**
	 * Default constructor.
	 */
	public ServerStore() {
		// connection data
		prefs = Preferences.userNodeForPackage(KABC2.class);

		// The MEDICATION column is part of the list, but the insert method always writes an empty
		// string to it.
		insertPerson = new SerializableStatement(
				"INSERT INTO KABC2PERSON (FIRSTNAME, LASTNAME, BIRTHYEAR, BIRTHMONTH, "
						+ "BIRTHDAY, COMMENTS, SEX, STREET, STREETNUMBER, PLZ, DOMICILE, "
						+ "MEDICATION, TESTID, MODIFICATION) "
						+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		// The WHERE parameter comes last (index 15), after all 14 SET values.
		updatePerson = new SerializableStatement(
				"UPDATE KABC2PERSON SET "
						+ "FIRSTNAME=?, LASTNAME=?, BIRTHYEAR=?, BIRTHMONTH=?, "
						+ "BIRTHDAY=?, COMMENTS=?, SEX=?, STREET=?, STREETNUMBER=?, "
						+ "PLZ=?, DOMICILE=?, MEDICATION=?, TESTID=?, MODIFICATION=?"
						+ " WHERE PERSONID = ?");
		loadPerson = new SerializableStatement(
				"SELECT * FROM KABC2PERSON WHERE PERSONID = ?");
		loadSession = new SerializableStatement(
				"SELECT * FROM KABC2SESSION WHERE SESSIONID = ?");
		loadSessionsOfPerson = new SerializableStatement(
				"SELECT * FROM KABC2SESSION WHERE PERSONID = ?");
		// Parameter order: PERSONID (1), test date (2-4), age (5-7), tester (8), location (9),
		// RAWDATA01-21 (10-30), CONFIDENCE (31), COMMENTS1-10 (32-41), HELPNECESSARY (42),
		// BEHAVIOR (43), SCALE (44), MODIFICATION (45).
		insertSession = new SerializableStatement(""
				+ "INSERT INTO KABC2SESSION("
				+ "PERSONID, TESTYEAR, TESTMONTH, TESTDAY, AGEYEAR, AGEMONTH, AGEDAY, TESTER, LOCATION, "
				+ "RAWDATA01, RAWDATA02, RAWDATA03, RAWDATA04, RAWDATA05, "
				+ "RAWDATA06, RAWDATA07, RAWDATA08, RAWDATA09, RAWDATA10, "
				+ "RAWDATA11, RAWDATA12, RAWDATA13, RAWDATA14, RAWDATA15, "
				+ "RAWDATA16, RAWDATA17, RAWDATA18, RAWDATA19, RAWDATA20, "
				+ "RAWDATA21, CONFIDENCE, "
				+ "COMMENTS1, COMMENTS2, COMMENTS3, COMMENTS4, COMMENTS5, "
				+ "COMMENTS6, COMMENTS7, COMMENTS8, COMMENTS9, COMMENTS10, "
				+ "HELPNECESSARY, BEHAVIOR, "
				// 44. scale -- 45. modification
				+ "SCALE, MODIFICATION" + ") VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, ?, ?, ?, "
				+ "?, ?, ?, ?, " + "?, ?, " + "?, ?, ?, ?, ?)");
		// Has no PERSONID, so a session keeps its person on update. Each SET index is one lower
		// than the matching insert index, and SESSIONID is parameter 45.
		updateSession = new SerializableStatement("" + "UPDATE KABC2SESSION "
				+ "SET TESTYEAR=?, TESTMONTH=?, TESTDAY=?, "
				+ "AGEYEAR=?, AGEMONTH=?, AGEDAY=?, "
				+ "TESTER=?, LOCATION=?, " + "RAWDATA01=?, RAWDATA02=?, "
				+ "RAWDATA03=?, RAWDATA04=?, RAWDATA05=?, RAWDATA06=?, "
				+ "RAWDATA07=?, RAWDATA08=?, " + "RAWDATA09=?, RAWDATA10=?, "
				+ "RAWDATA11=?, RAWDATA12=?, RAWDATA13=?, RAWDATA14=?, "
				+ "RAWDATA15=?, RAWDATA16=?, "
				+ "RAWDATA17=?, RAWDATA18=?, RAWDATA19=?, RAWDATA20=?, "
				+ "RAWDATA21=?, CONFIDENCE=?, "
				+ "COMMENTS1=?, COMMENTS2=?, COMMENTS3=?, COMMENTS4=?, "
				+ "COMMENTS5=?, COMMENTS6=?, COMMENTS7=?, COMMENTS8=?, "
				// 39.
				+ "COMMENTS9=?, COMMENTS10=?, "
				+ "HELPNECESSARY=?, BEHAVIOR=?, "
				// 43.
				+ "SCALE=?, MODIFICATION=?" + " WHERE SESSIONID = ?");
		// Bound and run by removeTestSession, which removePerson also calls once per session of
		// the person.
		removeSession = new SerializableStatement(
				"DELETE FROM KABC2SESSION WHERE (SESSIONID = ?)");
		// The constructor ends by connecting, so creating a ServerStore can already open the login
		// or settings dialogs.
		connect();
	}

	/**
	 * Initialize the server connection and checks connection validity.
	 */
	public void connect() {
		// busy records whether another thread had already started connecting. Reading and setting
		// the flag in one synchronized block means only one caller can see false and go on to
		// build a client.
		boolean busy;
		synchronized (ServerStore.class) {
			busy = connecting;
			connecting = true;
		}
		// A caller that arrives during another attempt polls every 100 ms until the flag clears or
		// 5000 ms pass, which is at most about 50 polls. It then returns without checking the
		// result; callers use isConnected for that.
		if (busy) {
			try {
				long start = System.currentTimeMillis();
				while (connecting && System.currentTimeMillis() - start < 5000) {
					Thread.sleep(100);
				}
			}
			catch (InterruptedException e) {
			}
			return;
		}
		try {
			// Drops any previous connection before a new client replaces it. On the first call
			// client is still null, and the resulting exception is ignored like any other.
			client.disconnect();
		}
		catch (Exception e) {
			// do nothing
		}
		// Built anew on every attempt, so changed preferences take effect on the next connect.
		// Without stored values it connects to localhost on port 27666.
		client = new RMIClient(
				prefs.get("ip", "localhost"),
				prefs.getInt("port", 27666),
				"Pearson-Datenserver",
				new Certificate("Pearson-Datenserver",
						"KABC-II", prefs.get("password",
								"TOKEN"),
						"KABC-II Auswertungsprogramm"));
		try {
			// The listener is registered with each new client, so later losses on this connection
			// reach onConnectionLoss.
			client.connectToServer(connectionListener);
			connecting = false;
			// Returns without a dialog or a change to cause when the login call returned normally
			// but the client still reports no connection.
			if (!client.isConnected()) {
				return;
			}
			// create tables
			createDatabase();
			// Tables are created only after a successful login. The cause is then cleared so
			// callers no longer see an old failure.
			cause = "";
		}
		catch (RemoteException e) {
			connecting = false;
			// The server's message text is searched for "Server temporarily disabled" to tell a
			// blocked server apart from an unreachable address. Any other RemoteException text is
			// treated as a wrong IP or port.
			if (e.getLocalizedMessage().indexOf("Server temporarily disabled") >= 0) {
				cause = "Der Server wurde vorübergehend gesperrt und akzeptiert zur Zeit keine Verbindungen.";
			}
			else {
				cause = "Unter der angegebenen Adresse ist kein Server erreichbar. "
						+ "Bitte überprüfen Sie IP-Adresse und Port.";
			}

			// The exception message is appended so the user sees the raw error beneath the German
			// explanation.
			askForSettings(
					"Der Server ist nicht erreichbar. Bitte überprüfen Sie die Verbindungseinstellungen."
							+ "\nWas möchten Sie tun?\n\n" + "Fehlermeldung:\n"
							+ e.getMessage(), "Verbindungsfehler");
		}
		catch (LoginException e) {
			connecting = false;
			// Maps each LoginFailureReason to a German cause. Reasons not matched here fall
			// through to the "unknown" text.
			if (e.getReason() == LoginFailureReason.CERTIFICATE_EXPIRED) {
				cause = "Das Zertifikat dieses Programms am Server ist abgelaufen.";
			}
			else if (e.getReason() == LoginFailureReason.PROGRAM_NOT_SUPPORTED_BY_SERVER) {
				cause = "Am Server ist kein gültiges Zertifikat für dieses Programm installiert.";
			}
			else if (e.getReason() == LoginFailureReason.TOO_MANY_CLIENTS_ALREADY_CONNECTED) {
				cause = "Es sind bereits zu viele Nutzer am Server eingeloggt. Die Anzahl "
						+ "übersteigt die in der Lizenz festgelegte maximale Nutzerahl.";
			}
			else if (e.getReason() == LoginFailureReason.WRONG_PASSWORD) {
				cause = "Das Passwort ist nicht korrekt.";
			}
			else if (e.getReason() == LoginFailureReason.TOO_MANY_CLIENTS_ALREADY_CONNECTED) {
				cause = "Der gefundene Server kann nicht für Auswertungssoftware des Verlags "
						+ "Pearson-Datenserver verwendet werden.";
			}
			else {
				cause = "Der Grund für das Ablehnen der Verbindung ist unbekannt.";
			}
			// The cause just chosen is built into the dialog text, so it must be set before this
			// call.
			askForSettings(
					"Der Server ist erreichbar, aber das Programm kann sich nicht einloggen."
							+ "\nGrund: " + cause + "\n\n"
							+ "Was möchten Sie tun?", "Login nicht möglich");
		}
	}

	/**
	 * Asks the user whether to change the connection settings or quit. If the blocking flag is
	 * already set, it does not ask again; it reports the problem inside an open settings window.
	 */
	private void askForSettings(String message, String title) {
		// Set when a dialog is already up. In that case only a visible window named
		// "Einstellungen" is handled: the store disconnects, that dialog's own store is marked not
		// connected, and an error message without the question line is shown.
		if (TestLabel.blockDialog) {
			for (int i = 0; i < JWindow.getWindows().length; i++) {
				// Window names are matched exactly, so a settings window with any other name is
				// not found, and then nothing is shown.
				if (JWindow.getWindows()[i].getName().equals("Einstellungen") && JWindow.getWindows()[i].isShowing()) {
					try {
						disconnect();
						((SettingsDialog) JWindow.getWindows()[i]).getDataStore()
								.setNotConnected();
						JOptionPane
								.showMessageDialog(
										JWindow.getWindows()[i],
										"Soeben wurde ein Problem mit der Verbindung festgestellt:\n"
												+ message.replace(
														"\nWas möchten Sie tun?",
														""), "Verbindungsproblem",
										JOptionPane.ERROR_MESSAGE);
					}
					catch (Exception e) {

					}
					// Only the first matching visible settings window is handled.
					break;
				}
			}
			// With the flag set, this method never reaches the option dialog below.
			return;
		}
		// Set before any dialog opens, so nested failures caused by the dialog or the settings
		// window take the branch above. This method does not clear it.
		TestLabel.blockDialog = true;
		try {
			client.disconnect();
		}
		catch (Exception e) {

		}
		try {
			// A null client makes later record methods fail until connect builds a new one;
			// isConnected reports false in the meantime.
			client = null;
		}
		catch (Exception e) {

		}
		TestLabel.blockDialog = true;
		Object[] options = { "Einstellungen ändern", "Programm beenden" };
		// Shown over the first application frame, so at least one JFrame must exist. The first
		// option maps to YES_OPTION and the second to NO_OPTION.
		int n = JOptionPane.showOptionDialog(JFrame.getFrames()[0], message,
				title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, options[0]);
		// Choosing "Einstellungen ändern" opens the settings dialog. Record methods then check
		// isConnected to see whether that dialog reconnected.
		if (n == JOptionPane.YES_OPTION) {
			new SettingsDialog((JFrame) JFrame.getFrames()[0],
					TestLabel.REGISTRY_PORT, true);
		}
		else if (n == JOptionPane.NO_OPTION) {
			// Choosing "Programm beenden" ends the JVM. Closing the dialog any other way returns
			// without action, and the client stays null.
			System.exit(0);
		}

	}

	/**
	 * Creates the KABC2 tables in the server database if they do not exist.
	 */
	private void createDatabase() {
		// Both statements use CREATE TABLE IF NOT EXISTS, so running them after every successful
		// connect leaves existing tables and data unchanged.
		try {
			SerializableStatement personTable = new SerializableStatement(
					"CREATE TABLE IF NOT EXISTS KABC2PERSON("
							+ "PERSONID IDENTITY PRIMARY KEY," + "FIRSTNAME VARCHAR(100) NOT NULL,"
							+ "LASTNAME VARCHAR(100) NOT NULL," + "BIRTHYEAR SMALLINT NOT NULL,"
							+ "BIRTHMONTH SMALLINT NOT NULL," + "BIRTHDAY SMALLINT NOT NULL,"
							+ "COMMENTS VARCHAR(2000),"
							+ "SEX SMALLINT NOT NULL, " + "STREET VARCHAR(100) NOT NULL,"
							+ "STREETNUMBER VARCHAR(5) NOT NULL,"
							+ "PLZ INT NOT NULL," + "DOMICILE VARCHAR(100) NOT NULL,"
							+ "MEDICATION VARCHAR(250) NOT NULL,"
							+ "TESTID INT NOT NULL,"
							+ "MODIFICATION BIGINT NOT NULL)");
			// PERSONID is an IDENTITY column, so the server assigns ids, and executeInsert in
			// insertPerson returns them.
			client.executeStatement(personTable);

			SerializableStatement sessionTable = new SerializableStatement(
					"CREATE TABLE IF NOT EXISTS KABC2SESSION ("
							+ "SESSIONID IDENTITY PRIMARY KEY," + "PERSONID BIGINT NOT NULL,"
							+ "TESTYEAR SMALLINT NOT NULL," + "TESTMONTH SMALLINT NOT NULL,"
							+ "TESTDAY SMALLINT NOT NULL," + "AGEYEAR SMALLINT NOT NULL,"
							+ "AGEMONTH SMALLINT NOT NULL," + "AGEDAY SMALLINT NOT NULL,"
							+ "TESTER VARCHAR(100) NOT NULL," + "LOCATION VARCHAR(100) NOT NULL,"
							// 10
							+ "RAWDATA01 SMALLINT NOT NULL, RAWDATA02 SMALLINT NOT NULL, "
							+ "RAWDATA03 SMALLINT NOT NULL, RAWDATA04 SMALLINT NOT NULL, "
							+ "RAWDATA05 SMALLINT NOT NULL, RAWDATA06 SMALLINT NOT NULL, "
							+ "RAWDATA07 SMALLINT NOT NULL, RAWDATA08 SMALLINT NOT NULL, "
							+ "RAWDATA09 SMALLINT NOT NULL, RAWDATA10 SMALLINT NOT NULL, "
							// 20
							+ "RAWDATA11 SMALLINT NOT NULL, RAWDATA12 SMALLINT NOT NULL, "
							+ "RAWDATA13 SMALLINT NOT NULL, RAWDATA14 SMALLINT NOT NULL, "
							+ "RAWDATA15 SMALLINT NOT NULL, RAWDATA16 SMALLINT NOT NULL, "
							+ "RAWDATA17 SMALLINT NOT NULL, RAWDATA18 SMALLINT NOT NULL, "
							+ "RAWDATA19 BOOLEAN NOT NULL, RAWDATA20 BOOLEAN NOT NULL, "
							// 30
							+ "RAWDATA21 BOOLEAN NOT NULL, "
							+ "CONFIDENCE TINYINT NOT NULL, "
							+ "COMMENTS1 VARCHAR(300) NOT NULL, COMMENTS2 VARCHAR(50) NOT NULL, "
							+ "COMMENTS3 VARCHAR(50) NOT NULL, COMMENTS4 VARCHAR(50) NOT NULL, "
							+ "COMMENTS5 VARCHAR(50) NOT NULL, COMMENTS6 VARCHAR(300) NOT NULL, "
							+ "COMMENTS7 VARCHAR(300) NOT NULL, COMMENTS8 VARCHAR(500) NOT NULL, "
							// 40
							+ "COMMENTS9 VARCHAR(300) NOT NULL, COMMENTS10 VARCHAR(500) NOT NULL, "
							+ "HELPNECESSARY BOOLEAN NOT NULL,"
							+ "BEHAVIOR VARCHAR(162) NOT NULL, " + "SCALE TINYINT NOT NULL, "
							+ "MODIFICATION BIGINT NOT NULL)");
			client.executeStatement(sessionTable);
		}
		catch (Exception e) {
			// Errors are not shown while a connection dialog is active, to avoid stacking a second
			// message on top of it.
			if (TestLabel.blockDialog) {
				return;
			}
			JOptionPane
					.showMessageDialog(
							null,
							"Beim Erstellen der Tabellen in der Datenbank ist ein Fehler aufgetreten."
									+ "\n\nFehlermeldung:\n" + e.getMessage(),
							"Fehler", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Inserts a new {@link Person} into the database.
	 */
	@Override
	public long insertPerson(Person person) {
		// Stays -1 if the insert fails and no retry succeeds, so callers can tell a failed insert
		// by this value.
		long id = -1;
		try {
			// Text values are cut with chop to the VARCHAR sizes of KABC2PERSON. chop throws on
			// null, so a null name ends up in the generic catch and returns -1.
			insertPerson.setString(1, chop(person.getFirstName(), 100));
			insertPerson.setString(2, chop(person.getLastName(), 100));
			// getBirthDay indices 0, 1 and 2 go to BIRTHYEAR, BIRTHMONTH and BIRTHDAY in that
			// order.
			insertPerson.setInt(3, person.getBirthDay(0));
			insertPerson.setInt(4, person.getBirthDay(1));
			insertPerson.setInt(5, person.getBirthDay(2));
			insertPerson.setString(6, chop(person.getComment(), 2000));
			insertPerson.setInt(7, person.getSex());
			insertPerson.setString(8, chop(person.getStreet(), 100));
			insertPerson.setString(9, chop(person.getStreetNumber(), 5));
			insertPerson.setInt(10, person.getPlz());
			insertPerson.setString(11, chop(person.getDomicile(), 100));
			// MEDICATION is NOT NULL in the table, so an empty string is written instead of any
			// value from the person.
			insertPerson.setString(12, "");
			insertPerson.setInt(13, person.getTestID());
			// The save time in milliseconds is stored as MODIFICATION and read back by getPerson.
			insertPerson.setLong(14, System.currentTimeMillis());
			// Runs on the shared static client; the returned generated PERSONID becomes the method
			// result.
			id = client.executeInsert(insertPerson);
		}
		catch (ConnectException e) {
			// ConnectException extends RemoteException, so this clause has to come before the
			// RemoteException clause for both to compile. The two clauses run the same recovery.
			connect();
			if (isConnected()) {
				// The retry calls this method again and returns its id, with no limit on how often
				// the chain repeats.
				id = insertPerson(person);
			}
			else {
				// Only if the user reconnects through the settings dialog does the insert run once
				// more; otherwise id stays -1.
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					id = insertPerson(person);
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				id = insertPerson(person);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					id = insertPerson(person);
				}
			}
		}
		catch (Exception e) {
			// Other errors, such as a null field reaching chop, show a message unless a connection
			// dialog is open, and then return -1.
			if (!TestLabel.blockDialog) {
				JOptionPane.showMessageDialog(null,
						"Es ist ein Fehler aufgetreten.\n\nFehlermeldung:\n" + e.getMessage(),
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
			id = -1;
		}
		return id;
	}

	/**
	 * Updates the given {@link Person} in the database.
	 */
	@Override
	public String updatePerson(Person person) {
		// Empty on success. On failure it holds a German message for the caller, since the generic
		// catch here shows no dialog.
		String log = "";
		try {
			updatePerson.setString(1, chop(person.getFirstName(), 100));
			updatePerson.setString(2, chop(person.getLastName(), 100));
			updatePerson.setInt(3, person.getBirthDay(0));
			updatePerson.setInt(4, person.getBirthDay(1));
			updatePerson.setInt(5, person.getBirthDay(2));
			updatePerson.setString(6, chop(person.getComment(), 2000));
			updatePerson.setInt(7, person.getSex());
			updatePerson.setString(8, chop(person.getStreet(), 100));
			updatePerson.setString(9, chop(person.getStreetNumber(), 5));
			updatePerson.setInt(10, person.getPlz());
			updatePerson.setString(11, chop(person.getDomicile(), 100));
			updatePerson.setString(12, "");
			updatePerson.setInt(13, person.getTestID());
			updatePerson.setLong(14, System.currentTimeMillis());
			// The PERSONID goes in parameter 15, the WHERE clause. A person with an id that
			// matches no row updates nothing and still returns an empty log.
			updatePerson.setLong(15, person.getId());
			client.executeStatement(updatePerson);
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				log = updatePerson(person);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					log = updatePerson(person);
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				log = updatePerson(person);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					log = updatePerson(person);
				}
			}
		}
		catch (Exception e) {
			// Other exceptions, for example a null text field, give a message with the person's
			// name and the error text.
			log = "Die Daten der Person " + person.getName()
					+ " konnten nicht übernommen werden.\n\nFehlercode: "
					+ e.getLocalizedMessage();
		}
		return log;
	}

	@Override
	public ArrayList<PersonLabel> getPersonLabels() {
		// Returned empty if the query fails and no retry succeeds.
		ArrayList<PersonLabel> personList = new ArrayList<PersonLabel>();
		SerializableStatement getPersons = new SerializableStatement(
				"select * from KABC2PERSON");
		try {
			ResultSet rs = client.executeQuery(getPersons);
			while (rs.next()) {
				// Builds each label from PERSONID, first and last name, and a date joined from
				// BIRTHDAY, BIRTHMONTH and BIRTHYEAR. For example, year 2010, month 3, day 14
				// gives "14.3.2010".
				personList.add(new PersonLabel(rs.getInt(1), rs.getString(2), rs
						.getString(3), rs.getString(6) + "." + rs.getString(5) + "."
						+ rs.getString(4)));
			}
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				personList = getPersonLabels();
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					personList = getPersonLabels();
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				personList = getPersonLabels();
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					personList = getPersonLabels();
				}
			}
		}
		catch (Exception e) {
			if (!TestLabel.blockDialog) {
				JOptionPane.showMessageDialog(null,
						"Es ist ein Fehler aufgetreten.\n\nFehlermeldung:\n" + e.getMessage(),
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
		}
		return personList;
	}

	@Override
	public ArrayList<SessionLabel> getTestSessionLabels(long personid) {
		ArrayList<SessionLabel> sessionList = new ArrayList<SessionLabel>();
		try {
			// The person id is concatenated into the SQL text rather than bound as a parameter; a
			// long can only produce digits and a minus sign.
			SerializableStatement getSessions = new SerializableStatement(
					"select * from KABC2SESSION where personid = " + String.valueOf(personid));
			ResultSet rs = client.executeQuery(getSessions);
			while (rs.next()) {
				// Columns 1 to 5 are SESSIONID, PERSONID and the test year, month and day.
				// getTestSessions relies on getSessionID from these labels.
				sessionList.add(new SessionLabel(rs.getLong(1), rs.getLong(2), rs
						.getInt(3), rs.getInt(4), rs.getInt(5)));
			}
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				sessionList = getTestSessionLabels(personid);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					sessionList = getTestSessionLabels(personid);
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				sessionList = getTestSessionLabels(personid);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					sessionList = getTestSessionLabels(personid);
				}
			}
		}
		catch (Exception e) {
			if (!TestLabel.blockDialog) {
				JOptionPane.showMessageDialog(null,
						"Es ist ein Fehler aufgetreten.\n\nFehlermeldung:\n" + e.getMessage(),
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
		}
		return sessionList;
	}

	/**
	 * Loads a person with given id and returns its {@link Person}.
	 * 
	 */
	@Override
	public Person getPerson(long id) {
		// Filled field by field from the single row. On failure the method returns null instead of
		// this object.
		Person person = new Person();
		try {
			loadPerson.setLong(1, id);
			ResultSet rs = client.executeQuery(loadPerson);
			// The result of next() is ignored. For an id with no row, the following getLong
			// throws, which leads to the error dialog and a null result.
			rs.next();
			person.setId(rs.getLong(1));
			person.setFirstName(rs.getString(2));
			person.setLastName(rs.getString(3));
			int[] birthday = new int[3];
			birthday[0] = rs.getInt(4);
			birthday[1] = rs.getInt(5);
			birthday[2] = rs.getInt(6);
			person.setBirthDay(birthday);
			person.setComment(rs.getString(7));
			person.setSex(rs.getInt(8));
			person.setStreet(rs.getString(9));
			person.setStreetNumber(rs.getString(10));
			person.setPlz(rs.getInt(11));
			person.setDomicile(rs.getString(12));
			// Column 13, MEDICATION, is skipped; column 14 is TESTID and column 15 is
			// MODIFICATION.
			person.setTestID(rs.getInt(14));
			person.setModification(rs.getLong(15));
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				return getPerson(id);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					return getPerson(id);
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				return getPerson(id);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					return getPerson(id);
				}
			}
		}
		catch (Exception e) {
			if (!TestLabel.blockDialog) {
				JOptionPane.showMessageDialog(null,
						"Es ist ein Fehler aufgetreten.\n\nFehlermeldung:\n" + e.getMessage(),
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
			// Callers must handle null for a missing id or a failed read.
			return null;
		}
		return person;
	}

	@Override
	public TestSession getTestSession(long sessionid) {
		TestSession session = new TestSession();
		try {
			loadSession.setLong(1, sessionid);
			ResultSet rs = client.executeQuery(loadSession);
			// As in getPerson, a missing session makes the next read throw, and the method returns
			// null.
			rs.next();
			session.setTestSessionID(rs.getLong(1));
			session.setPersonID(rs.getLong(2));
			int[] testdate = { rs.getInt(3), rs.getInt(4), rs.getInt(5) };
			session.setTestDay(testdate);
			int[] age = { rs.getInt(6), rs.getInt(7), rs.getInt(8) };
			session.setAge(age);
			session.setTester(rs.getString(9));
			session.setLocation(rs.getString(10));
			// Columns 11 to 28 hold RAWDATA01 to RAWDATA18. For example, i = 0 reads column 11
			// into raw data slot 0.
			for (int i = 0; i < 18; i++) {
				session.setRawData(i, rs.getInt(i + 11));
			}
			// RAWDATA19 to RAWDATA21 are BOOLEAN columns holding the additional points of items 3,
			// 11 and 14, in the same order the insert writes them.
			session.setAdditionalPoints(3, rs.getBoolean(29));
			session.setAdditionalPoints(11, rs.getBoolean(30));
			session.setAdditionalPoints(14, rs.getBoolean(31));
			// Column 32 is CONFIDENCE and is read as a boolean.
			session.setConfidence90(rs.getBoolean(32));
			String[] comments = new String[10];
			for (int i = 0; i < 10; i++) {
				// Columns 33 to 42 are COMMENTS1 to COMMENTS10; i = 9 reads column 42 into
				// comments[9].
				comments[i] = rs.getString(i + 33);
			}
			session.setComments(comments);
			session.setHelpNecessary(rs.getBoolean(43));
			session.setBehavioralObservationString(rs.getString(44));
			session.setScale(rs.getInt(45));
			// Column 46 is MODIFICATION: SESSIONID adds one column ahead of the 45 values that
			// insertSession writes.
			session.setModification(rs.getLong(46));
			return session;
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				return getTestSession(sessionid);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					return getTestSession(sessionid);
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				return getTestSession(sessionid);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					return getTestSession(sessionid);
				}
			}
		}
		catch (Exception e) {
			if (!TestLabel.blockDialog) {
				JOptionPane.showMessageDialog(null,
						"Es ist ein Fehler aufgetreten.\n\nFehlermeldung:\n" + e.getMessage(),
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
			// Reached on a missing row or a read error; the error dialog appears first unless a
			// connection dialog is open.
			return null;
		}
		// Reached only when a connection exception was caught and no retry ran or returned.
		return null;
	}

	@Override
	public TestSession[] getTestSessions(long personid) {
		// Costs one query for the labels plus one query per session. An entry is null where its
		// load failed.
		ArrayList<SessionLabel> labels = getTestSessionLabels(personid);
		TestSession[] sessions = new TestSession[labels.size()];
		for (int i = 0; i < sessions.length; i++) {
			// Array order follows the order in which the server returned the label rows.
			sessions[i] = getTestSession(labels.get(i).getSessionID());
		}
		return sessions;
	}

	@Override
	public long[] getTestSessionIndexes(long personid) {
		// Reuses the prepared loadSessionsOfPerson statement and keeps only column 1 of each row.
		ArrayList<Long> indexes = new ArrayList<>();

		try {
			loadSessionsOfPerson.setLong(1, personid);
			ResultSet rs = client.executeQuery(loadSessionsOfPerson);
			while (rs.next()) {
				indexes.add(rs.getLong(1));
			}
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				return getTestSessionIndexes(personid);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					return getTestSessionIndexes(personid);
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				return getTestSessionIndexes(personid);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					return getTestSessionIndexes(personid);
				}
			}
		}
		catch (Exception e) {
			if (!TestLabel.blockDialog) {
				JOptionPane.showMessageDialog(null,
						"Es ist ein Fehler aufgetreten.\n\nFehlermeldung:\n" + e.getMessage(),
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
		}
		// Unboxed into a plain array. If the query failed, this is whatever was collected before
		// the error, possibly empty.
		long[] ind = new long[indexes.size()];
		for (int i = 0; i < ind.length; i++) {
			ind[i] = indexes.get(i).longValue();
		}
		return ind;
	}

	@Override
	public long[] getTestSessionIndexes() {
		// Same as the overload above, but covers every session of every person.
		ArrayList<Long> indexes = new ArrayList<>();

		try {
			ResultSet rs = client.executeQuery(new SerializableStatement(
					"SELECT * FROM KABC2SESSION"));
			while (rs.next()) {
				indexes.add(rs.getLong(1));
			}
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				return getTestSessionIndexes();
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					return getTestSessionIndexes();
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				return getTestSessionIndexes();
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					return getTestSessionIndexes();
				}
			}
		}
		catch (Exception e) {
			if (!TestLabel.blockDialog) {
				JOptionPane.showMessageDialog(null,
						"Es ist ein Fehler aufgetreten.\n\nFehlermeldung:\n" + e.getMessage(),
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
		}
		long[] ind = new long[indexes.size()];
		for (int i = 0; i < ind.length; i++) {
			ind[i] = indexes.get(i).longValue();
		}
		return ind;
	}

	@Override
	public String removePerson(long id) {
		String log = "";
		try {
			// Each session is removed on its own first, and the messages are appended. An empty
			// result means every step raised no error.
			long[] indexes = getTestSessionIndexes(id);
			for (int i = 0; i < indexes.length; i++) {
				log += removeTestSession(indexes[i]);
			}
			// The person row is deleted after its sessions. A connection loss between the steps
			// restarts the whole method on retry.
			client.executeStatement(new SerializableStatement(
					"delete from KABC2PERSON where (personid = " + String.valueOf(id) + ")"));
			// Removes any session rows still tied to the person, for example ones the per-session
			// loop did not reach.
			client.executeStatement(new SerializableStatement(
					"delete from KABC2SESSION where(personid = " + String.valueOf(id) + ")"));
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				log = removePerson(id);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					log = removePerson(id);
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				log = removePerson(id);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					log = removePerson(id);
				}
			}
		}
		catch (Exception e) {
			// The error text is written over any messages already collected from session removals.
			log = "Der Datensatz konnte nicht gelöscht werden.\n\nFehlercode: "
					+ e.getLocalizedMessage();
		}
		return log;
	}

	/**
	 * Called for every text value written except the behavior string, so values longer than the
	 * limit are cut before they reach the server.
	 */
	private String chop(String string, int length) {
		// Strings no longer than length come back unchanged. Longer ones are cut to their first
		// length characters, so an 8-character street number with length 5 becomes its first
		// 5. A null string throws a NullPointerException.
		if (string.length() > length) {
			return string.substring(0, length);
		}
		return string;
	}

	@Override
	public long insertTestSession(long personid, TestSession testsession) {
		long id = -1;
		try {
			// The person id comes from the argument, not from the session object; the one-argument
			// overload passes getPersonID.
			insertSession.setLong(1, personid);
			insertSession.setInt(2, testsession.getTestDay(0));
			insertSession.setInt(3, testsession.getTestDay(1));
			insertSession.setInt(4, testsession.getTestDay(2));
			insertSession.setInt(5, testsession.getAge(0));
			insertSession.setInt(6, testsession.getAge(1));
			insertSession.setInt(7, testsession.getAge(2));
			insertSession.setString(8, chop(testsession.getTester(), 100));
			insertSession.setString(9, chop(testsession.getLocation(), 100));
			// Raw data slots 0 to 17 map to parameters 10 to 27, which are RAWDATA01 to RAWDATA18.
			for (int i = 0; i < 18; i++) {
				insertSession.setInt(10 + i, testsession.getRawData(i));
			}
			// Parameters 28 to 30 fill the BOOLEAN columns RAWDATA19 to RAWDATA21, which
			// getTestSession reads back as additional points.
			insertSession.setBoolean(28, testsession.isAdditionalPoints(3));
			insertSession.setBoolean(29, testsession.isAdditionalPoints(11));
			insertSession.setBoolean(30, testsession.isAdditionalPoints(14));
			insertSession.setBoolean(31, testsession.isConfidence90());
			// Comments 0 to 9 go to COMMENTS1 to COMMENTS10, each cut to the length given in its
			// chop call.
			insertSession.setString(32, chop(testsession.getComment(0), 200));
			insertSession.setString(33, chop(testsession.getComment(1), 30));
			insertSession.setString(34, chop(testsession.getComment(2), 30));
			insertSession.setString(35, chop(testsession.getComment(3), 30));
			insertSession.setString(36, chop(testsession.getComment(4), 30));
			insertSession.setString(37, chop(testsession.getComment(5), 200));
			insertSession.setString(38, chop(testsession.getComment(6), 200));
			insertSession.setString(39, chop(testsession.getComment(7), 500));
			insertSession.setString(40, chop(testsession.getComment(8), 200));
			insertSession.setString(41, chop(testsession.getComment(9), 500));
			insertSession.setBoolean(42, testsession.isHelpNecessary());
			// The behavior string is written without chop, so the server rejects values longer
			// than its 162-character column, and the method returns -1.
			insertSession.setString(43, testsession.getBehavioralObservationString());
			insertSession.setInt(44, testsession.getScale());
			insertSession.setLong(45, System.currentTimeMillis());
			// The generated SESSIONID is the result, or -1 when the insert fails.
			id = client.executeInsert(insertSession);
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				id = insertTestSession(personid, testsession);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					id = insertTestSession(personid, testsession);
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				id = insertTestSession(personid, testsession);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					id = insertTestSession(personid, testsession);
				}
			}
		}
		catch (Exception e) {
			if (!TestLabel.blockDialog) {
				JOptionPane.showMessageDialog(null,
						"Es ist ein Fehler aufgetreten.\n\nFehlermeldung:\n" + e.getMessage(),
						"Fehler", JOptionPane.ERROR_MESSAGE);
			}
			id = -1;
		}
		return id;
	}

	@Override
	public long insertTestSession(TestSession testsession) {
		// Uses the person id stored in the session itself.
		return insertTestSession(testsession.getPersonID(), testsession);
	}

	@Override
	public String updateTestSession(TestSession testsession) {
		String log = "";
		try {
			updateSession.setInt(1, testsession.getTestDay(0));
			updateSession.setInt(2, testsession.getTestDay(1));
			updateSession.setInt(3, testsession.getTestDay(2));
			updateSession.setInt(4, testsession.getAge(0));
			updateSession.setInt(5, testsession.getAge(1));
			updateSession.setInt(6, testsession.getAge(2));
			updateSession.setString(7, chop(testsession.getTester(), 100));
			updateSession.setString(8, chop(testsession.getLocation(), 100));
			// Indices are one lower than in insertTestSession, because this statement has no
			// PERSONID; raw data slots 0 to 17 map to parameters 9 to 26.
			for (int i = 0; i < 18; i++) {
				updateSession.setInt(9 + i, testsession.getRawData(i));
			}
			// Parameters 27 to 29 are the additional-point booleans, 30 is the confidence flag,
			// and 31 to 40 are the comments.
			updateSession.setBoolean(27, testsession.isAdditionalPoints(3));
			updateSession.setBoolean(28, testsession.isAdditionalPoints(11));
			updateSession.setBoolean(29, testsession.isAdditionalPoints(14));
			updateSession.setBoolean(30, testsession.isConfidence90());
			updateSession.setString(31, chop(testsession.getComment(0), 200));
			updateSession.setString(32, chop(testsession.getComment(1), 30));
			updateSession.setString(33, chop(testsession.getComment(2), 30));
			updateSession.setString(34, chop(testsession.getComment(3), 30));
			updateSession.setString(35, chop(testsession.getComment(4), 30));
			updateSession.setString(36, chop(testsession.getComment(5), 200));
			updateSession.setString(37, chop(testsession.getComment(6), 200));
			updateSession.setString(38, chop(testsession.getComment(7), 500));
			updateSession.setString(39, chop(testsession.getComment(8), 200));
			updateSession.setString(40, chop(testsession.getComment(9), 500));
			updateSession.setBoolean(41, testsession.isHelpNecessary());
			updateSession.setString(42, testsession.getBehavioralObservationString());
			updateSession.setInt(43, testsession.getScale());
			updateSession.setLong(44, System.currentTimeMillis());
			// The session's own id selects the row to overwrite; a session never inserted has no
			// matching row, so nothing is updated.
			updateSession.setLong(45, testsession.getTestSessionID());

			client.executeStatement(updateSession);
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				log = updateTestSession(testsession);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					log = updateTestSession(testsession);
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				log = updateTestSession(testsession);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					log = updateTestSession(testsession);
				}
			}
		}
		catch (Exception e) {
			log = "Die Daten konnten nicht übernommen werden.\n\nFehlercode: "
					+ e.getLocalizedMessage();
		}
		return log;
	}

	@Override
	public String removeTestSession(long sessionid) {
		String log = "";
		try {
			// Deleting an id with no row still counts as success and returns an empty log.
			removeSession.setLong(1, sessionid);
			client.executeStatement(removeSession);
		}
		catch (ConnectException e) {
			connect();
			if (isConnected()) {
				log = removeTestSession(sessionid);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					log = removeTestSession(sessionid);
				}
			}
		}
		catch (RemoteException e) {
			connect();
			if (isConnected()) {
				log = removeTestSession(sessionid);
			}
			else {
				askForSettings(
						"Die Verbindung ist abgebrochen. Was möchten Sie tun?",
						"Verbindung abgebrochen!");
				if (isConnected()) {
					log = removeTestSession(sessionid);
				}
			}
		}
		catch (Exception e) {
			log = "Der Datensatz konnte nicht gelöscht werden.\n\nFehlercode: "
					+ e.getLocalizedMessage();
		}
		return log;
	}

	/**
	 * Disconnect the client.
	 */
	@Override
	public void disconnect() {
		try {
			// client is set to null only when disconnect succeeds. If it throws, the old client
			// stays in place and connect disconnects it again.
			client.disconnect();
			client = null;
		}
		catch (Exception e) {

		}
	}

	@Override
	public boolean isConnected() {
		try {
			// A null client throws a NullPointerException here, and the catch turns it into false.
			// A connected client also clears cause.
			if (client.isConnected()) {
				cause = "";
			}
			return client.isConnected();
		}
		catch (Exception e2) {
			return false;
		}
	}

	/**
	 * Returns the German explanation of the last failure. It is empty after a successful connect
	 * or a positive isConnected check.
	 */
	public String getCause() {
		return cause;
	}
}
