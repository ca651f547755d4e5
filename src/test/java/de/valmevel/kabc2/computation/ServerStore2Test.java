/*
 * Runs ServerStore2 against a MariaDB and a PostgreSQL server expected on the local machine, and
 * an H2 TCP server started per test on a free port. Connection data is put into the preferences
 * before each store is built. A Swing timer answers the dialogs the store raises and records their
 * titles. Each test then asserts which dialogs appeared: none for the round trip, and two database
 * error dialogs when the table has another shape or the password is wrong.
 */
package de.valmevel.kabc2.computation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.gui.settings.SettingsDialog;
import de.valmevel.tools.gui.ExceptionDialog;

import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ServerStore2 on the machine's MariaDB and PostgreSQL and on an H2 server started here.
 */
public class ServerStore2Test {
	private Server h2;
	private String h2url;
	/** Titles of the dialogs the timer closed */
	private final List<String> dialogs = new ArrayList<String>();
	/**
	 * Windows seen on an earlier tick; a dialog is handled only once it is already in here.
	 */
	private final Set<Window> shown = new HashSet<Window>();
	/**
	 * Closes every dialog but the settings that shows: an option pane with "Auf lokale Datenbank umstellen";
	 * only on the tick after it showed, as the pane resets its value once it is shown.
	 */
	private final Timer timer = new Timer(100, e -> {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && !(w instanceof SettingsDialog) && !shown.add(w)) {
				dialogs.add(((JDialog) w).getTitle());
				// An ExceptionDialog is just disposed. Any other dialog is expected to hold a
				// JOptionPane as its first content component.
				if (w instanceof ExceptionDialog)
					w.dispose();
				else
					((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue("Auf lokale Datenbank umstellen");
			}
	});

	@Before
	public void start() throws Exception {
		// Binding port 0 gets a free port from the system, which is released again so H2 can take
		// it.
		ServerSocket socket = new ServerSocket(0);
		String port = String.valueOf(socket.getLocalPort());
		socket.close();
		h2 = Server.createTcpServer("-tcpPort", port).start();
		h2url = "jdbc:h2:tcp://localhost:" + port + "/" + Files.createTempDirectory("serverstore2").toAbsolutePath() + "/db";
		new JFrame();
		timer.start();
	}

	@After
	public void stop() {
		timer.stop();
		h2.stop();
	}

	@Test
	public void storesPersonsAndSessionsOnEachDatabase() {
		String[][] databases = {{"jdbc:mariadb://127.0.0.1:3306/test", "root"},
				{"jdbc:postgresql://127.0.0.1:5432/test", "postgres"},
				{h2url, ""}};
		for (String[] db : databases) {
			TestLabel.PREFS.put("dbconnection", db[0]);
			TestLabel.PREFS.put("dbusername", db[1]);
			TestLabel.PREFS.put("dbpassword", "");
			ServerStore2 store = new ServerStore2();
			// Each database is dropped and the store rebuilt, so every run starts on empty tables.
			store.dropDatabase();
			store.disconnect();
			store = new ServerStore2();

			Person person = new Person();
			person.setFirstName("Anna");
			person.setLastName("Alt");
			person.setBirthDay(new int[] {2012, 3, 7});
			long first = store.insertPerson(person);
			long id = store.insertPerson(person);
			// The same person inserted twice must get two distinct ids.
			assertNotEquals(db[0], first, id);
			TestSession session = new TestSession();
			session.setRawData(17, 9);
			session.setAdditionalPoints(11, true);
			session.setConfidence90(true);
			long sessionId = store.insertTestSession(id, session);
			assertTrue(db[0], sessionId > 0);

			session = store.getTestSession(sessionId);
			assertEquals(id, session.getPersonID());
			assertEquals(9, session.getRawData(17));
			assertTrue(session.isAdditionalPoints(11) && session.isConfidence90());
			session.setRawData(17, 4);
			assertEquals("", store.updateTestSession(session));
			assertEquals(4, store.getTestSession(sessionId).getRawData(17));
			person.setId(id);
			person.setFirstName("Berta");
			assertEquals("", store.updatePerson(person));
			assertEquals("Berta", store.getPerson(id).getFirstName());

			assertEquals("", store.removePerson(id));
			// The first insert is the one label left. The session belonged to the removed person,
			// so no session index remains.
			assertEquals(1, store.getPersonLabels().size());
			assertEquals(0, store.getTestSessionIndexes().length);
			store.disconnect();
		}
		// No dialog may have appeared for any of the three databases.
		assertEquals(new ArrayList<String>(), dialogs);
	}

	@Test
	public void tableOfAnotherShapeOffersTheLocalDatabase() throws Exception {
		try (Connection con = DriverManager.getConnection(h2url)) {
			// The KABC2PERSON table is created with other columns before the store connects.
			con.createStatement().execute("CREATE TABLE KABC2PERSON(PERSONID IDENTITY PRIMARY KEY, NAME VARCHAR(100))");
		}
		TestLabel.PREFS.put("dbconnection", h2url);
		TestLabel.PREFS.put("dbusername", "");
		TestLabel.PREFS.put("dbpassword", "");
		new ServerStore2();
		// Two dialogs in this order. The timer answered the option pane among them with the switch
		// to the local database.
		assertEquals("[Fehler beim Datenbankzugriff, Verbindungsproblem]", dialogs.toString());
	}

	@Test
	public void wrongPasswordInTheSettingsOffersTheLocalDatabase() throws Exception {
		TestLabel.PREFS.put("dbconnection", "jdbc:mariadb://127.0.0.1:3306/test");
		TestLabel.PREFS.put("dbusername", "root");
		TestLabel.PREFS.put("dbpassword", "falsch");
		// The assertions below expect location to end at 0 after the failed connection.
		TestLabel.PREFS.put("location", "2");
		// location and store as KABC2.preferenceChange reads them when serverChange comes
		List<Object> read = Collections.synchronizedList(new ArrayList<Object>());
		// Preferences listeners run on a separate thread, hence the synchronized list.
		PreferenceChangeListener listener = e -> {
			if (e.getKey().equals("serverChange"))
				read.addAll(Arrays.asList(TestLabel.PREFS.getInt("location", 2), DatabaseConnector.getInstance()));
		};
		TestLabel.PREFS.addPreferenceChangeListener(listener);
		SettingsDialog dialog = ServerStoreTest.open(new JFrame());
		SwingUtilities.invokeAndWait(() -> ServerStoreTest.click(dialog.getContentPane(), "Übernehmen"));
		// Waits up to about 5 seconds, 100 times 50 ms, for the listener to record both values.
		for (int i = 0; i < 100 && read.size() < 2; i++)
			Thread.sleep(50);
		TestLabel.PREFS.removePreferenceChangeListener(listener);
		assertEquals("[Fehler beim Datenbankzugriff, Verbindungsproblem]", dialogs.toString());
		assertEquals(0, TestLabel.PREFS.getInt("location", 2));
		assertEquals(0, DatabaseConnector.getConnector().getLocation());
		assertNull(DatabaseConnector.getConnector().getServerStore());
		// When serverChange fired, location was already 0 and getInstance already returned the
		// local store.
		assertEquals(Arrays.asList(0, DatabaseConnector.getConnector().getLocalStore()), read);
	}
}
