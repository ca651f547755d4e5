/*
 * Opens ReportViewer for a stored session and clicks the first toolbar button; the callback must
 * then receive that session's person id. store runs once per class: it redirects user.home, turns
 * on all analysis sections, and inserts the session through ReportGeneratorTest.insertSession.
 */
package de.valmevel.kabc2.gui.report;

import static org.junit.Assert.assertEquals;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.interfaces.MainCallback;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The internal viewer: the way back to the person. */
public class ReportViewerTest
{
	private static long sessionId;
	/** Persons the viewer asked the callback to administrate */
	private final List<Object> administrated = new ArrayList<Object>();
	/**
	 * Every method returns null; only administratePerson records its argument.
	 */
	private final MainCallback callback = (MainCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
		new Class<?>[] { MainCallback.class }, (proxy, method, args) -> {
			if (method.getName().equals("administratePerson"))
				administrated.add(args[0]);
			return null;
		});

	@BeforeClass
	public static void store() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("viewer").toString());
		for (String key : new String[] { "analysis2", "analysis3", "analysis4" })
			TestLabel.PREFS.putBoolean(key, true);
		sessionId = ReportGeneratorTest.insertSession("Erika", "Anzeige", 10, 0);
	}

	@Test
	public void backLeadsToThePerson() throws Exception
	{
		ReportViewer viewer = new ReportViewer(sessionId, callback);
		// Component 0 of the toolbar is taken as the back button and clicked on the event thread.
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) viewer.getToolBar().getComponent(0)).doClick());
		// The person id is read back from the store and compared with the first recorded argument.
		assertEquals(DatabaseConnector.getInstance().getTestSession(sessionId).getPersonID(), administrated.get(0));
	}
}
