/*
 * Drives one shared program instance through its public actions and its Swing dialogs. Each test
 * starts an action on the event thread, waits from the test thread for the expected dialog by
 * title or content, answers or closes it, and then checks the database, the preferences or the
 * window. Tests run in name order, so the quit test closes the local store late, and the
 * window-disposal test, last by name, disposes the frame. A temporary security manager turns
 * System.exit into an exception, so exits can be checked without ending the JVM.
 */
package de.valmevel.kabc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.PersonLabel;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.gui.dataentry.DataEntryPanel;
import de.valmevel.tools.gui.WaitingPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The functions of the main program, driven through its window and dialogs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KABC2Test {

	/**
	 * Built once for all tests; later tests rely on the state earlier ones leave behind.
	 */
	private static KABC2 program;

	@BeforeClass
	public static void start() throws Exception {
		// Clears stored preferences so startup begins from defaults; later tests set and remove
		// only the keys they need.
		TestLabel.PREFS.clear();
		SwingUtilities.invokeAndWait(() -> program = new KABC2());
		waitFor(() -> find(program.getFrame(), WaitingPanel.class) == null);
	}

	@Test
	public void afterStartTheWindowShowsMenusAndPersonAdministration() throws Exception {
		JFrame frame = program.getFrame();
		assertEquals(TestLabel.TITLE, frame.getTitle());
		assertEquals("Daten", frame.getJMenuBar().getMenu(0).getText());
		assertEquals("Ergebnisse", frame.getJMenuBar().getMenu(1).getText());
		assertEquals("Hilfe", frame.getJMenuBar().getMenu(2).getText());
		// Startup must already have created the error log in the user folder.
		assertTrue(new File(TestLabel.getUserDir(), "error.log").exists());
		assertTrue(DatabaseConnector.getInstance().isConnected());
		assertNotNull(findButton(frame.getContentPane(), "Aggregieren"));
	}

	@Test
	public void passwordIsAskedAgainUntilItIsRight() throws Exception {
		// With a stored password, a second KABC2 asks for it. invokeLater is used because the
		// password dialog must be answered from this thread while the constructor waits.
		TestLabel.PREFS.put("pswd", "geheim");
		KABC2[] second = new KABC2[1];
		SwingUtilities.invokeLater(() -> second[0] = new KABC2());
		// A wrong answer must close the first dialog and show a new one with the same title.
		// Waiting for the first one to hide keeps the next dialog lookup from returning the old
		// window.
		JDialog first = answerPassword("falsch");
		waitFor(() -> !first.isShowing());
		answerPassword("geheim");
		waitFor(() -> second[0] != null);
		TestLabel.PREFS.remove("pswd");
		// Hides the second program's frame; the shared program stays in use by the other tests.
		SwingUtilities.invokeAndWait(() -> second[0].getFrame().setVisible(false));
	}

	@Test
	public void aboutBoxOffersTheWorkingDirectory() throws Exception {
		SwingUtilities.invokeLater(() -> program.about());
		JDialog about = dialog("Über das Programm ...");
		assertNotNull(findButton(about, "Arbeitsverzeichnis öffnen"));
		SwingUtilities.invokeAndWait(() -> about.dispose());
	}

	@Test
	public void checkForUpdatesWithoutBrowserShowsMessage() throws Exception {
		// Assume skips the test wherever a browser could be launched, so no browser is ever opened
		// here.
		boolean browser = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
		org.junit.Assume.assumeFalse(browser);
		SwingUtilities.invokeLater(() -> program.checkForUpdates());
		JDialog error = dialog("Fehler beim Starten des Browsers");
		SwingUtilities.invokeAndWait(() -> error.dispose());
	}

	@Test
	public void backupAndRestoreBringBackADeletedPerson() throws Exception {
		Person person = new Person();
		person.setFirstName("Paula");
		person.setLastName("Sicherung");
		person.setBirthDay(new int[] { 2015, 3, 4 });
		long id = DatabaseConnector.getInstance().insertPerson(person);
		// Path is the user folder's path plus a suffix, so the file lies beside the folder rather
		// than in it.
		File backup = new File(TestLabel.getUserDir() + "-backup.db");

		SwingUtilities.invokeLater(() -> program.backup());
		choose(backup);
		close(dialog("Backup"));
		// getInstance may return null while the database is being swapped, so each wait also
		// checks that it is back.
		waitFor(() -> backup.exists() && DatabaseConnector.getInstance() != null);

		DatabaseConnector.getInstance().removePerson(id);
		assertFalse(listed(id));

		SwingUtilities.invokeLater(() -> program.restore());
		// Restore asks for confirmation first, then for a file, and then reports in a dialog
		// titled Backup.
		answer(dialog("Datenbank einspielen?"), JOptionPane.YES_OPTION);
		choose(backup);
		close(dialog("Backup"));
		waitFor(() -> DatabaseConnector.getInstance() != null && listed(id));

		SwingUtilities.invokeLater(() -> program.restore());
		answer(dialog("Datenbank einspielen?"), JOptionPane.YES_OPTION);
		// A file that does not exist ends in an error dialog instead of a restore.
		choose(new File(TestLabel.getUserDir(), "fehlt.db"));
		close(dialog("Fehler!"));
	}

	@Test
	public void damagedBackupEndsTheProgramOrStartsAnEmptyDatabase() throws Exception {
		File backup = new File(TestLabel.getUserDir() + "-beschaedigt.db");
		// The zip holds a database entry of 20000 empty bytes, which restore must treat as
		// damaged.
		try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
			zip.putNextEntry(new ZipEntry("kabc2_database.mv.db"));
			zip.write(new byte[20000]);
		}
		blockExit();
		try {
			// Wrapping restore in a FutureTask lets the SecurityException from the blocked exit
			// reach restore.get() as the cause of an ExecutionException.
			FutureTask<Void> restore = new FutureTask<Void>(() -> program.restore(), null);
			SwingUtilities.invokeLater(restore);
			// Answering NO to the damaged-database question must end the program with status 1.
			restoreDamaged(backup, JOptionPane.NO_OPTION);
			try {
				restore.get();
				fail("the program did not end");
			} catch(ExecutionException e) {
				assertEquals("exit 1", e.getCause().getMessage());
			}
		} finally {
			// Removed in finally so no later exit check stays blocked.
			System.setSecurityManager(null);
		}

		SwingUtilities.invokeLater(() -> program.restore());
		// Answering YES instead must leave a connected, empty database.
		restoreDamaged(backup, JOptionPane.YES_OPTION);
		waitFor(() -> DatabaseConnector.getInstance() != null);
		assertTrue(DatabaseConnector.getInstance().isConnected());
		assertTrue(DatabaseConnector.getInstance().getPersonLabels().isEmpty());
	}

	/**
	 * Grants every permission but turns any System.exit into a SecurityException whose message is
	 * "exit " followed by the status.
	 */
	private static void blockExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	/**
	 * The caller must already have started restore on the event thread. This answers each step up
	 * to the damaged-database question and then gives the requested answer to it.
	 */
	private static void restoreDamaged(File backup, int answer) throws Exception {
		answer(dialog("Datenbank einspielen?"), JOptionPane.YES_OPTION);
		choose(backup);
		close(dialog("Backup"));
		answer(dialog("Datenbank beschädigt"), answer);
	}

	@Test
	public void quitFromDataEntryAsksThenStoresTheWindowAndClosesTheDatabase() throws Exception {
		blockExit();
		try {
			// With a DataEntryPanel showing, quitting is expected to ask "Weiter?" before anything
			// closes.
			SwingUtilities.invokeAndWait(() -> program.updateLayout(new DataEntryPanel(program, -1, new int[] { 2015, 3, 4 }), false));
			AbstractButton end = findButton(program.getFrame().getJMenuBar().getMenu(0).getPopupMenu(), "Beenden");
			FutureTask<Void> click = clickLater(end);
			// NO cancels the quit: the panel stays and the local store remains connected.
			answer(dialog("Weiter?"), JOptionPane.NO_OPTION);
			click.get();
			assertNotNull(find(program.getFrame(), DataEntryPanel.class));
			assertTrue(DatabaseConnector.getConnector().getLocalStore().isConnected());

			click = clickLater(end);
			answer(dialog("Weiter?"), JOptionPane.YES_OPTION);
			// YES leads to exit 0. The stored window width and the closed local store are checked
			// after the security manager is removed.
			try {
				click.get();
				fail("the program did not end");
			} catch(ExecutionException e) {
				assertEquals("exit 0", e.getCause().getMessage());
			}
		} finally {
			System.setSecurityManager(null);
		}
		assertNotNull(TestLabel.PREFS.get("width", null));
		assertFalse(DatabaseConnector.getConnector().getLocalStore().isConnected());
	}

	@Test
	public void userDirFallsBackToTheStandardPathWhenPathTxtNamesAFolderThatCannotBeWritten() throws Exception {
		// Reads the standard folder first, then overwrites the cached field and writes a path.txt
		// naming /proc. The finally block deletes path.txt and restores the cached value.
		Field cache = TestLabel.class.getDeclaredField("userdir");
		cache.setAccessible(true);
		String standard = TestLabel.getUserDir();
		File pathTxt = new File("path.txt");
		// no file can be made in /proc, not even by root
		Files.write(pathTxt.toPath(), "/proc\n".getBytes());
		cache.set(null, "");
		try {
			// getUserDir runs on its own thread because it shows an error dialog that the test
			// must close before the result can be read.
			FutureTask<String> dir = new FutureTask<String>(TestLabel::getUserDir);
			new Thread(dir).start();
			close(dialog("Fehler"));
			assertEquals(standard, dir.get());
		} finally {
			pathTxt.delete();
			cache.set(null, standard);
		}
	}

	@Test
	public void windowDisposalRaisesNoError() throws Exception {
		Throwable[] thrown = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			// The handler is installed on the event thread itself to record exceptions that reach
			// it while disposing. The empty invokeAndWait after this lets events posted by dispose
			// run first.
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
			program.getFrame().dispose();
		});
		SwingUtilities.invokeAndWait(() -> {});
		assertNull(thrown[0]);
	}

	/**
	 * True when the id appears among the labels currently in the database.
	 */
	private static boolean listed(long id) {
		for(PersonLabel label : DatabaseConnector.getInstance().getPersonLabels()) {
			if(label.getId() == id) return true;
		}
		return false;
	}

	/**
	 * Fills in the password and presses OK on the event thread, then returns the dialog so the
	 * caller can wait for it to close.
	 */
	private static JDialog answerPassword(String password) throws Exception {
		JDialog dialog = dialog("Passwort");
		SwingUtilities.invokeAndWait(() -> {
			find(dialog, JPasswordField.class).setText(password);
			findButton(dialog, "OK").doClick();
		});
		return dialog;
	}

	private static void choose(File file) throws Exception {
		// The file chooser dialog is recognised by its content rather than by its title.
		JDialog dialog = waitForDialog(d -> find(d, JFileChooser.class) != null);
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser chooser = find(dialog, JFileChooser.class);
			chooser.setSelectedFile(file);
			// approveSelection finishes the chooser as if OK had been pressed.
			chooser.approveSelection();
		});
	}

	/** Clicks on the event thread without waiting, as the click may open a modal dialog. */
	private static FutureTask<Void> clickLater(AbstractButton button) {
		FutureTask<Void> click = new FutureTask<Void>(() -> button.doClick(), null);
		SwingUtilities.invokeLater(click);
		return click;
	}

	private static void answer(JDialog dialog, int option) throws Exception {
		// Setting the pane's value closes a dialog built from a JOptionPane and hands that answer
		// to the code that opened it.
		SwingUtilities.invokeAndWait(() -> find(dialog, JOptionPane.class).setValue(option));
	}

	private static void close(JDialog dialog) throws Exception {
		SwingUtilities.invokeAndWait(() -> dialog.dispose());
	}

	private static JDialog dialog(String title) throws Exception {
		return waitForDialog(d -> title.equals(d.getTitle()));
	}

	private interface DialogTest {
		boolean matches(JDialog dialog);
	}

	/**
	 * Returns the first showing JDialog that passes the test, within the waitFor timeout.
	 */
	private static JDialog waitForDialog(DialogTest test) throws Exception {
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for(Window w : Window.getWindows()) {
				if(w instanceof JDialog && w.isShowing() && test.matches((JDialog) w)) {
					found[0] = (JDialog) w;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Polls every 50 ms and fails after about 30 seconds.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while(!condition.call()) {
			if(System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first search that returns the first button whose text matches exactly. Passing a popup
	 * menu as the root also reaches its menu items.
	 */
	private static AbstractButton findButton(Container root, String text) {
		for(Component c : root.getComponents()) {
			if(c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
			if(c instanceof Container) {
				AbstractButton b = findButton((Container) c, text);
				if(b != null) return b;
			}
		}
		return null;
	}

	private static <T> T find(Container root, Class<T> type) {
		for(Component c : root.getComponents()) {
			if(type.isInstance(c)) return type.cast(c);
			if(c instanceof Container) {
				T t = find((Container) c, type);
				if(t != null) return t;
			}
		}
		return null;
	}
}
