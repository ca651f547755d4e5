/*
 * Starts the whole program once with a fresh temporary home folder and stores one child with a
 * session whose core subtests sit at half their range. It then checks two outputs for that
 * session: the protocol opened in the main window, and the short report copied to the system
 * clipboard. Each test hands the action to the event thread with invokeLater and polls from the
 * test thread, because the copy shows a modal message that would block a waiting call.
 */
package de.valmevel.kabc2;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.gui.report.ImageComponent;
import de.valmevel.tools.gui.WaitingPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The protocol in the internal viewer and the short report on the clipboard, through the program. */
public class KABC2ResultsTest
{
	private static KABC2 program;
	private static long sessionId;

	@BeforeClass
	public static void start() throws Exception
	{
		// Must happen before KABC2 is built, so that anything the program derives from user.home
		// lands in the empty temp folder.
		System.setProperty("user.home", Files.createTempDirectory("results").toString());
		TestLabel.PREFS.clear();
		SwingUtilities.invokeAndWait(() -> program = new KABC2());
		// Startup shows a WaitingPanel, and the program counts as ready once none is left in the
		// frame.
		waitFor(() -> find(program.getFrame(), WaitingPanel.class) == null);

		Person person = new Person();
		person.setFirstName("Erika");
		person.setLastName("Ergebnis");
		person.setBirthDay(new int[] { 2014, 1, 15 });
		long personId = DatabaseConnector.getInstance().insertPerson(person);
		TestSession session = new TestSession();
		session.setTestDay(new int[] { 2024, 6, 1 });
		for (int t = 0; t < TestLabel.SUBTESTS.length; t++)
			if (TestLabel.isCoreTest(10, t))
				session.setRawData(t, TestLabel.getRange(10, t) / 2);
		sessionId = DatabaseConnector.getInstance().insertTestSession(personId, session);
	}

	@Test
	public void internalViewerShowsTheProtocolInTheMainWindow() throws Exception
	{
		TestLabel.PREFS.putInt("viewer", 0);
		SwingUtilities.invokeLater(() -> program.displayProtocol(sessionId));
		waitFor(() -> find(program.getFrame(), ImageComponent.class) != null);
		// Removed again so later tests read the default; this line is not reached if the wait
		// times out.
		TestLabel.PREFS.remove("viewer");
	}

	@Test
	public void copyDraftPutsTheShortReportOnTheClipboard() throws Exception
	{
		SwingUtilities.invokeLater(() -> program.copyDraft(sessionId));
		String message = "Der Report wurde in die Zwischenablage kopiert.";
		// The copy ends with a modal confirmation. It is found by its message and closed, and only
		// then is the clipboard read, so the copy has finished.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null
					&& message.equals(find(w, JOptionPane.class).getMessage()))
				{
					w.dispose();
					return true;
				}
			return false;
		});
		String html = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
			.getData(new DataFlavor("text/html;class=java.lang.String"));
		assertTrue(html, html.contains("Kurzreport") && html.contains("Erika Ergebnis"));
	}

	/**
	 * Depth-first search for the first component of the type. A hit inside a nested container is
	 * searched twice, once to test and once to return it.
	 */
	private static <T> T find(Container c, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container && find((Container) child, type) != null)
				return find((Container) child, type);
		}
		return null;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 50 ms for up to about 30 seconds, then fails.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(50);
		}
	}
}
