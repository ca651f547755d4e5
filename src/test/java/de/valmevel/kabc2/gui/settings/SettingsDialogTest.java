package de.valmevel.kabc2.gui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.computation.ServerStore2;
import de.valmevel.kabc2.data.TestLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The settings dialog with its tabs Allgemein and Datenbank, and the connection test.
 */
public class SettingsDialogTest {
	/** Messages of the option panes the timer closed */
	private final List<String> messages = new ArrayList<String>();
	/** Closes every option pane that shows */
	private final Timer timer = new Timer(100, e -> {
		// Every 100 ms. Component 0 of each dialog's content pane is taken to be its JOptionPane;
		// dispose closes the dialog without choosing an option.
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && !(w instanceof SettingsDialog)) {
				messages.add(String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()));
				w.dispose();
			}
	});
	private SettingsDialog dialog;

	@Before
	public void start() throws Exception {
		// Clearing the preferences means every saved value checked below comes from this test.
		TestLabel.PREFS.clear();
		TestLabel.PREFS.put("location", "0");
		TestLabel.PREFS.putLong("serverChange", 4);
		timer.start();
	}

	@After
	public void stop() throws Exception {
		// Closing a dialog left open by a failed test lets its opening thread end.
		if (dialog != null && dialog.isShowing())
			edt(() -> click(dialog, "Schließen"));
		timer.stop();
		// Later tests start again on the local store rather than a server store.
		DatabaseConnector.getConnector().setLocalDatastore();
	}

	@Test
	public void generalSettingsAreSavedWithUebernehmenWhenThePasswordsAgree() throws Exception {
		open();
		// The two password fields are the entry and its repetition.
		List<Component> passwords = find(dialog, JPasswordField.class);
		edt(() -> {
			((JComboBox<?>) find(dialog, JComboBox.class).get(0)).setSelectedIndex(0);
			((JCheckBox) find(dialog, JCheckBox.class).get(1)).setSelected(false);
			((JPasswordField) passwords.get(0)).setText("geheim");
			((JPasswordField) passwords.get(1)).setText("anders");
			click(dialog, "Übernehmen");
		});
		// With mismatched passwords, the dialog shows a message, stays open and saves no password.
		assertEquals("[Die Passwörter sind nicht identisch.]", messages.toString());
		assertTrue(dialog.isShowing());
		assertEquals("", TestLabel.PREFS.get("pswd", ""));

		edt(() -> {
			((JPasswordField) passwords.get(1)).setText("geheim");
			click(dialog, "Übernehmen");
		});
		assertFalse(dialog.isShowing());
		// The password is not stored as typed; BasicSettingsPanel.matches confirms the stored
		// value against the entered text.
		assertNotEquals("geheim", TestLabel.PREFS.get("pswd", ""));
		assertTrue(BasicSettingsPanel.matches(TestLabel.PREFS.get("pswd", ""), "geheim"));
		assertEquals(0, TestLabel.PREFS.getInt("viewer", 1));
		assertTrue(TestLabel.PREFS.getBoolean("analysis2", false));
		assertFalse(TestLabel.PREFS.getBoolean("analysis3", true));
		assertTrue(TestLabel.PREFS.getBoolean("analysis4", false));
		TestLabel.PREFS.put("pswd", "");
	}

	@Test
	public void dbmsChoiceTestsTheConnectionAndSwitchesToServerStore2() throws Exception {
		open();
		// Index 2 of the second combo box selects the DBMS panel, which is saved as location "2".
		edt(() -> ((JComboBox<?>) find(dialog, JComboBox.class).get(1)).setSelectedIndex(2));
		DatastorePanelDBMS panel = (DatastorePanelDBMS) find(dialog, DatastorePanelDBMS.class).get(0);
		List<Component> fields = find(panel, JTextField.class);
		AbstractButton testButton = (AbstractButton) find(panel, AbstractButton.class).get(0);
		edt(() -> {
			((JTextField) fields.get(0)).setText("jdbc:mariadb://127.0.0.1:3306/test");
			((JTextField) fields.get(1)).setText("root");
			((JTextField) fields.get(2)).setText("");
			testButton.doClick();
		});
		// The test button stays disabled while the connection test runs, so this loop waits off
		// the event thread until it is enabled again.
		while (!testButton.isEnabled())
			Thread.sleep(50);
		assertTrue(find(panel, JLabel.class).stream().anyMatch(l -> "Die Verbindung war erfolgreich.".equals(((JLabel) l).getText())));

		// Übernehmen saves location 2 and the URL, raises serverChange from 4 to 5, and connects a
		// ServerStore2.
		edt(() -> click(dialog, "Übernehmen"));
		assertEquals("2", TestLabel.PREFS.get("location", ""));
		assertEquals(5, TestLabel.PREFS.getLong("serverChange", 0));
		assertEquals("jdbc:mariadb://127.0.0.1:3306/test", TestLabel.PREFS.get("dbconnection", ""));
		assertTrue(DatabaseConnector.getInstance() instanceof ServerStore2);
		assertTrue(DatabaseConnector.getInstance().isConnected());

		ServerStore2 store = (ServerStore2) DatabaseConnector.getInstance();
		open();
		assertTrue(store.isConnected());
		// Choosing local storage and then closing with Schließen applies nothing, so the same
		// connected server store remains.
		edt(() -> {
			((JComboBox<?>) find(dialog, JComboBox.class).get(1)).setSelectedIndex(0);
			click(dialog, "Schließen");
		});
		assertSame(store, DatabaseConnector.getInstance());
		assertTrue(store.isConnected());

		open();
		// Übernehmen with local storage raises serverChange to 6 and switches back to the local
		// store.
		edt(() -> {
			((JComboBox<?>) find(dialog, JComboBox.class).get(1)).setSelectedIndex(0);
			click(dialog, "Übernehmen");
		});
		assertEquals("0", TestLabel.PREFS.get("location", ""));
		assertEquals(6, TestLabel.PREFS.getLong("serverChange", 0));
		assertSame(DatabaseConnector.getConnector().getLocalStore(), DatabaseConnector.getInstance());
	}

	@Test
	public void connectionTestSaysWhy() {
		// The message names the cause: a URL of an unsupported kind, an unknown host name, or the
		// server's refusal of a wrong password.
		assertTrue(ConnectionTest.test("jdbc:oracle:thin:@localhost:1521:test", "", "").contains("Die Datenbank-URL ist ung\u00fcltig"));
		assertTrue(ConnectionTest.test("jdbc:mariadb://unbekannt.invalid:3306/test", "root", "").contains("unbekannt.invalid"));
		assertTrue(ConnectionTest.test("jdbc:mariadb://127.0.0.1:3306/test", "root", "falsch").contains("Access denied"));
	}

	@Test
	public void connectionTestPassesAUserWithoutPassword() throws Exception {
		// The first connection creates the in-memory H2 database with owner "besitzer" and no
		// password, and DB_CLOSE_DELAY=-1 keeps it after close; an empty string from
		// ConnectionTest.test means success.
		String url = "jdbc:h2:mem:verbindungstest;DB_CLOSE_DELAY=-1";
		DriverManager.getConnection(url, "besitzer", "").close();
		assertEquals("", ConnectionTest.test(url, "besitzer", ""));
	}

	/** Opens the settings dialog in a thread of its own, as it blocks until it closes. */
	private void open() throws Exception {
		JFrame frame = new JFrame();
		new Thread(() -> new SettingsDialog(frame, TestLabel.REGISTRY_PORT, false)).start();
		// Polls every 50 ms. After an earlier dialog has closed, the field still refers to it, so
		// the loop keeps waiting until the newly opened one shows.
		while (dialog == null || !dialog.isShowing()) {
			for (Window w : Window.getWindows())
				if (w instanceof SettingsDialog && w.isShowing())
					dialog = (SettingsDialog) w;
			Thread.sleep(50);
		}
	}

	private static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/**
	 * Clicks every button with exactly this text, not only the first.
	 */
	private static void click(Container c, String text) {
		for (Component b : find(c, AbstractButton.class))
			if (text.equals(((AbstractButton) b).getText()))
				((AbstractButton) b).doClick();
	}

	/**
	 * Depth-first search that also looks inside matched containers.
	 */
	private static List<Component> find(Container c, Class<?> type) {
		List<Component> found = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(child);
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
}
