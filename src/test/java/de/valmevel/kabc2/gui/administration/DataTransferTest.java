/*
 * Tests DataTransfer, which copies chosen persons with their sessions between the local H2 store
 * and the server store. startServer starts an H2 TCP server on a free port, points the
 * dbconnection pref at a database in a temporary directory and selects location 2. Before each
 * test both stores are emptied and a timer answers "Nein" to each option pane; stopTimer stops it
 * afterwards. Tests build a fresh panel, select entries in its first list (local) or second list
 * (server) and click buttons found by part of their text.
 */
package de.valmevel.kabc2.gui.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.valmevel.kabc2.computation.DataStore;
import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.PersonLabel;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.h2.tools.Server;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The transfer between the local H2 store and ServerStore2 on an H2 server started here. */
public class DataTransferTest
{
	private static Server server;
	private static DataStore local, remote;
	/** Messages of the option panes the timer closed */
	private final List<String> messages = new ArrayList<String>();
	private final Set<Window> shown = new HashSet<Window>();
	private Timer timer;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port; the socket is closed so the H2 server can bind
		// it.
		ServerSocket socket = new ServerSocket(0);
		String port = String.valueOf(socket.getLocalPort());
		socket.close();
		server = Server.createTcpServer("-tcpPort", port).start();
		TestLabel.PREFS.put("dbconnection", "jdbc:h2:tcp://localhost:" + port + "/"
			+ Files.createTempDirectory("transfer").toAbsolutePath() + "/db");
		// With location 2 active, getLocalStore yields the local store, while getInstance yields
		// the server store.
		DatabaseConnector.getConnector().setLocation(2);
		local = DatabaseConnector.getConnector().getLocalStore();
	}

	@AfterClass
	public static void stopServer()
	{
		// The connector goes back to location 0 before the H2 server stops.
		DatabaseConnector.getConnector().setLocation(0);
		server.stop();
	}

	/**
	 * Empties both stores and answers "Nein" to every option pane that shows, recording its message;
	 * only on the tick after it showed, as the pane resets its value once it is shown.
	 */
	@Before
	public void clear()
	{
		// Fetched anew before each test, since
		// copiesToTheActiveServerStoreAfterTheSettingsWereOpened may change which store the
		// connector hands out.
		remote = DatabaseConnector.getInstance();
		for(DataStore store : new DataStore[] { local, remote })
			for(PersonLabel pl : store.getPersonLabels())
				store.removePerson(pl.getId());
		// Every window that was already showing on an earlier tick counts; its first content
		// component is taken as the option pane, its message is recorded and "Nein" is set as its
		// value.
		timer = new Timer(100, e -> {
			for(Window w : Window.getWindows())
				if(w.isShowing() && w instanceof JDialog && !shown.add(w)) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					messages.add(String.valueOf(pane.getMessage()));
					pane.setValue(JOptionPane.NO_OPTION);
				}
		});
		timer.start();
	}

	@After
	public void stopTimer()
	{
		timer.stop();
	}

	@Test
	public void copiesChosenPersonsWithTheirSessionsBothWays()
	{
		// Anna (raw 3) starts local and Bert (raw 5) on the server; each is copied to the other
		// side by selecting it and clicking the matching button.
		add(local, "Anna", 3);
		add(remote, "Bert", 5);
		JPanel panel = new DataTransfer().getPanel();
		list(panel, 0).setSelectedIndex(0);
		button(panel, "Server").doClick();
		// Bert is chosen by his label text in the server list, the same text format the duplicate
		// question quotes.
		list(panel, 1).setSelectedValue("Bert Alt (geboren am 7.3.2012)", false);
		button(panel, "lokale").doClick();
		// Both stores must end up with both persons, each with exactly one session whose raw score
		// shows where it came from: 3 for Anna, 5 for Bert.
		for(DataStore store : new DataStore[] { local, remote }) {
			assertEquals(2, store.getPersonLabels().size());
			for(PersonLabel pl : store.getPersonLabels()) {
				TestSession[] sessions = store.getTestSessions(pl.getId());
				assertEquals(1, sessions.length);
				assertEquals(pl.getFirstname().equals("Anna") ? 3 : 5, sessions[0].getRawData(0));
			}
		}
		// Both lists are refreshed after the copies, and no dialog may have appeared.
		assertEquals(2, list(panel, 0).getModel().getSize());
		assertEquals(2, list(panel, 1).getModel().getSize());
		assertTrue(messages.isEmpty());
	}

	@Test
	public void nothingChosenCopiesNothingAndSaysSo()
	{
		add(local, "Anna", 3);
		JPanel panel = new DataTransfer().getPanel();
		// With no selection nothing is copied, and the first message says that no person was
		// chosen.
		button(panel, "Server").doClick();
		assertEquals(0, remote.getPersonLabels().size());
		assertTrue(messages.get(0).contains("keine Person"));
	}

	@Test
	public void personPresentInTheTargetIsAskedAbout()
	{
		add(local, "Anna", 3);
		// The same person exists on both sides; the question names her, the timer answers "Nein",
		// and the server keeps a single entry.
		add(remote, "Anna", 3);
		JPanel panel = new DataTransfer().getPanel();
		list(panel, 0).setSelectedIndex(0);
		button(panel, "Server").doClick();
		assertEquals(1, remote.getPersonLabels().size());
		assertTrue(messages.get(0).contains("Anna Alt (geboren am 7.3.2012)"));
	}

	@Test
	public void copiesToTheActiveServerStoreAfterTheSettingsWereOpened()
	{
		add(local, "Anna", 3);
		TestLabel.PREFS.put("location", "2");
		// the Datenbank tab, as the settings dialog builds it: it disconnects the server store
		new de.valmevel.kabc2.gui.settings.DataStore(TestLabel.REGISTRY_PORT, false);
		TestLabel.PREFS.remove("location");
		JPanel panel = new DataTransfer().getPanel();
		list(panel, 0).setSelectedIndex(0);
		button(panel, "Server").doClick();
		assertEquals(1, DatabaseConnector.getInstance().getPersonLabels().size());
		// The copy must land in the store the connector now hands out, and the server list shows
		// that one person.
		assertEquals(1, list(panel, 1).getModel().getSize());
	}

	/** Stores a person born on 7.3.2012 with one session whose first raw score is raw. */
	private static void add(DataStore store, String name, int raw)
	{
		Person person = new Person();
		person.setFirstName(name);
		person.setLastName("Alt");
		person.setBirthDay(new int[] { 2012, 3, 7 });
		TestSession session = new TestSession();
		session.setRawData(0, raw);
		// The id returned by insertPerson links the session to the new person.
		store.insertTestSession(store.insertPerson(person), session);
	}

	/**
	 * The nth list in the depth-first order of find: 0 is the local list, 1 the server list.
	 */
	private static JList list(Container c, int n)
	{
		return (JList) find(c, JList.class).get(n);
	}

	/**
	 * Returns the first button whose text contains the fragment, for example "Server" or "lokale",
	 * or null if none does.
	 */
	private static JButton button(Container c, String text)
	{
		for(Component b : find(c, JButton.class))
			if(((JButton) b).getText().contains(text)) return (JButton) b;
		return null;
	}

	/**
	 * Both checks run for every child, so components inside a matching component are searched too.
	 */
	private static List<Component> find(Container c, Class<?> type)
	{
		List<Component> found = new ArrayList<Component>();
		for(Component child : c.getComponents()) {
			if(type.isInstance(child)) found.add(child);
			if(child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}
}
