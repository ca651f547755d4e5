/*
 * Tests ServerStore end to end against a DataServer run in a separate JVM on a free local port,
 * with its files in a temporary folder. startServer runs once: it picks the port, launches the
 * server and starts a Swing timer that disposes every visible dialog except a SettingsDialog,
 * recording each option pane it finds in dialogs. Before each test, settings writes address, port
 * and password into TestLabel.PREFS and clears dialogs. Each test then selects location 1 on
 * DatabaseConnector and checks stored data, connection state, getCause and the recorded dialogs.
 * Two tests kill the server and start a new process on the same port and folder, so later tests
 * find it running again.
 */
package de.valmevel.kabc2.computation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.gui.settings.SettingsDialog;
import de.valmevel.networking.server.DataServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ServerStore against the stand-in data server, started as its own process.
 */
public class ServerStoreTest {
	/**
	 * Passed to the server process on its command line and written into the prefs before each
	 * test, so stores log in with it unless a test overwrites it.
	 */
	private static final String PASSWORD = "geheim";
	/**
	 * Chosen once and kept for every restart, so stores built from the prefs reach the new process
	 * without any change.
	 */
	private static int port;
	/**
	 * As a class rule the folder exists before startServer and is deleted after stopServer; its
	 * root is the server's data directory and outlives a server restart.
	 */
	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Replaced by each call of startDataServer, so stopServer and the restart tests always act on
	 * the newest process.
	 */
	private static Process server;
	private static JFrame frame;
	/**
	 * Runs on the event thread for the whole class and is stopped only in stopServer.
	 */
	private static Timer closer;
	/**
	 * Title, message and options of every option pane shown; the timer closes each dialog but the settings.
	 */
	private static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void startServer() throws Exception {
		// Binding to port 0 lets the system pick a free port; the socket is closed right away so
		// the server process can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		startDataServer();
		// askForSettings places its question on the first frame
		frame = new JFrame();
		// Each 100 ms tick scans all windows; an option pane is recorded as title, message and
		// options, for example "Login nicht möglich: <message> [Einstellungen ändern, Programm
		// beenden]", since Arrays.toString renders the options in brackets.
		closer = new Timer(100, e -> {
			for (Window window : Window.getWindows()) {
				// SettingsDialog is skipped because tests open it themselves and close it through
				// its own buttons.
				if (window instanceof JDialog && window.isVisible() && !(window instanceof SettingsDialog)) {
					JDialog dialog = (JDialog) window;
					if (dialog.getContentPane().getComponent(0) instanceof JOptionPane) {
						JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
						dialogs.add(dialog.getTitle() + ": " + pane.getMessage() + " " + Arrays.toString(pane.getOptions()));
					}
					// A dialog whose first content component is not an option pane is still
					// disposed, but nothing is recorded for it.
					dialog.dispose();
				}
			}
		});
		closer.start();
	}

	private static void startDataServer() throws Exception {
		// Uses the same JDK and class path as the tests; stderr goes to the test output, while
		// stdout stays piped so its first line can be read below.
		server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), DataServer.class.getName(), String.valueOf(port), PASSWORD,
				folder.getRoot().getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// the server prints one line once it is bound, and none if it fails
		assertNotNull(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The connector is switched back to location 0 before the server process goes away.
		DatabaseConnector.getConnector().setLocation(0);
		closer.stop();
		frame.dispose();
		server.destroy();
		// Waiting makes sure the process has ended before the class finishes.
		server.waitFor();
	}

	@Before
	public void settings() {
		// Reset before every test because wrongPasswordShowsTheReason and others overwrite the
		// password in the shared prefs.
		TestLabel.PREFS.put("ip", "127.0.0.1");
		TestLabel.PREFS.putInt("port", port);
		TestLabel.PREFS.put("password", PASSWORD);
		TestLabel.blockDialog = false;
		// Cleared so that size and content checks only see dialogs of the current test.
		dialogs.clear();
	}

	private static Person person(String lastName) {
		Person person = new Person();
		person.setFirstName("Erika");
		person.setLastName(lastName);
		// Three ints in the order year, month, day; the round-trip test reads index 2 back as 4.
		person.setBirthDay(new int[] { 2015, 3, 4 });
		return person;
	}

	@Test
	public void personsAndSessionsLiveOnTheServer() {
		DatabaseConnector.getConnector().setLocation(1);
		DataStore store = DatabaseConnector.getInstance();
		assertTrue(store instanceof ServerStore && store.isConnected());
		Person person = person("Muster");
		// The returned id is set on the object so that updatePerson targets the stored record; an
		// empty string from an update means success.
		long id = store.insertPerson(person);
		person.setId(id);
		person.setDomicile("Bonn");
		assertEquals("", store.updatePerson(person));
		TestSession session = new TestSession();
		session.setTestDay(new int[] { 2023, 5, 6 });
		// The value 7 is written with the insert and then changed to 9, so reading 9 from a second
		// store proves the update reached the server.
		session.setRawData(0, 7);
		long sessionId = store.insertTestSession(id, session);
		session.setTestSessionID(sessionId);
		session.setRawData(0, 9);
		session.setConfidence90(true);
		assertEquals("", store.updateTestSession(session));

		// a fresh store logs in anew and reads what the first one wrote
		DataStore other = new ServerStore();
		assertEquals("Bonn", other.getPerson(id).getDomicile());
		assertEquals(4, other.getPerson(id).getBirthDay(2));
		TestSession read = other.getTestSession(sessionId);
		assertEquals(id, read.getPersonID());
		assertEquals(9, read.getRawData(0));
		assertTrue(read.isConfidence90());

		// Removing the person also removes its sessions on the server: the other store finds no
		// session indexes and no label for that id.
		assertEquals("", store.removePerson(id));
		assertEquals(0, other.getTestSessionIndexes(id).length);
		assertTrue(other.getPersonLabels().stream().noneMatch(p -> p.getId() == id));
		// No dialog at all may appear during a successful round trip.
		assertEquals("[]", dialogs.toString());
	}

	@Test
	public void wrongPasswordShowsTheReason() {
		// The wrong password yields a store that is not connected, a cause text and exactly one
		// login dialog carrying that reason and two options.
		TestLabel.PREFS.put("password", "falsch");
		DatabaseConnector.getConnector().setLocation(1);
		ServerStore store = (ServerStore) DatabaseConnector.getInstance();
		assertFalse(store.isConnected());
		assertEquals("Das Passwort ist nicht korrekt.", store.getCause());
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("Login nicht möglich: "));
		assertTrue(dialogs.get(0), dialogs.get(0).contains("Grund: Das Passwort ist nicht korrekt."));
		assertTrue(dialogs.get(0), dialogs.get(0).endsWith("[Einstellungen ändern, Programm beenden]"));
	}

	@Test
	public void storeReconnectsAfterServerRestart() throws Exception {
		DatabaseConnector.getConnector().setLocation(1);
		ServerStore store = (ServerStore) DatabaseConnector.getInstance();
		// The inserted person lives in the server's folder, so it is found again after the
		// restart.
		long id = store.insertPerson(person("Neustart"));
		server.destroy();
		server.waitFor();

		// With the server gone, the call returns an empty list instead of throwing, marks the
		// store disconnected and shows one connection dialog.
		assertTrue(store.getPersonLabels().isEmpty());
		assertFalse(store.isConnected());
		assertEquals("Unter der angegebenen Adresse ist kein Server erreichbar. "
				+ "Bitte überprüfen Sie IP-Adresse und Port.", store.getCause());
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("Verbindungsfehler: Der Server ist nicht erreichbar."));

		// Same port and same folder, so the next call on the same store reconnects and reads the
		// person written before.
		startDataServer();
		assertTrue(store.getPersonLabels().stream().anyMatch(p -> p.getId() == id));
		assertTrue(store.isConnected());
	}

	@Test
	public void wrongPasswordMarksTheOpenSettingsDialog() throws Exception {
		// The location pref makes the dialog open on the server setting; it is removed again once
		// the dialog is done with it.
		TestLabel.PREFS.put("location", "1");
		// A first dialog is opened and closed with the right password before the second one
		// applies the wrong password through its apply button.
		SettingsDialog earlier = open(frame);
		SwingUtilities.invokeAndWait(() -> click(earlier.getContentPane(), "Schließen"));
		TestLabel.PREFS.put("password", "falsch");
		SettingsDialog dialog = open(frame);
		SwingUtilities.invokeAndWait(() -> click(dialog.getContentPane(), "Übernehmen"));
		TestLabel.PREFS.remove("location");
		// The last recorded dialog reports the problem, and the still open settings dialog shows a
		// label that there is no connection.
		assertTrue(dialogs.toString(), dialogs.get(dialogs.size() - 1).startsWith("Verbindungsproblem: Soeben wurde ein Problem"));
		assertTrue(labels(dialog.getContentPane()).contains("Es besteht keine Verbindung zum Datenserver."));
	}

	@Test
	public void failedReconnectIsReportedToTheOpenSettingsDialog() throws Exception {
		TestLabel.PREFS.put("location", "1");
		SettingsDialog dialog = open(frame);
		DatabaseConnector.getConnector().setLocation(1);
		DataStore store = DatabaseConnector.getInstance();
		assertTrue(store.isConnected());
		server.destroy();
		server.waitFor();
		// The finally block closes the dialog, drops the pref and restarts the server even when an
		// assertion fails, so later tests can still connect.
		try {
			assertTrue(store.getPersonLabels().isEmpty());
			assertTrue(dialogs.toString(), dialogs.stream().anyMatch(d -> d.contains("Es gibt ein Verbindungsproblem.")));
		}
		finally {
			SwingUtilities.invokeAndWait(() -> click(dialog.getContentPane(), "Schließen"));
			TestLabel.PREFS.remove("location");
			startDataServer();
		}
	}

	/** Opens the settings dialog over the frame in a thread of its own, as it blocks until it closes. */
	static SettingsDialog open(JFrame frame) throws Exception {
		// The dialog constructor blocks until the dialog closes, so it runs on a new thread; the
		// loop checks up to 100 times, 50 ms apart (about 5 s), and returns null if no
		// SettingsDialog is showing by then.
		new Thread(() -> new SettingsDialog(frame, TestLabel.REGISTRY_PORT, false)).start();
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof SettingsDialog && w.isShowing())
					return (SettingsDialog) w;
		return null;
	}

	/**
	 * Searches depth first and clicks every JButton with exactly this text, not only the first; a
	 * button with another text is searched as a container.
	 */
	static void click(Container c, String text) {
		for (Component child : c.getComponents())
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				((JButton) child).doClick();
			else if (child instanceof Container)
				click((Container) child, text);
	}

	/**
	 * Collects the texts of all labels below c in depth-first order; a label's own children are
	 * not searched.
	 */
	private static List<String> labels(Container c) {
		List<String> texts = new ArrayList<String>();
		for (Component child : c.getComponents())
			if (child instanceof JLabel)
				texts.add(((JLabel) child).getText());
			else if (child instanceof Container)
				texts.addAll(labels((Container) child));
		return texts;
	}
}
