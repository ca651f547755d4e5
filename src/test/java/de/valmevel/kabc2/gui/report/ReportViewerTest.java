package de.valmevel.kabc2.gui.report;

import static org.junit.Assert.assertEquals;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.interfaces.MainCallback;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The internal viewer: turning pages and the way back to the person. */
public class ReportViewerTest
{
	private static long sessionId;
	/** Persons the viewer asked the callback to administrate */
	private final List<Object> administrated = new ArrayList<Object>();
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
	public void toolbarAndMarginsTurnThePages() throws Exception
	{
		ReportViewer viewer = new ReportViewer(sessionId, callback);
		AbstractButton previous = (AbstractButton) viewer.getToolBar().getComponent(2);
		AbstractButton next = (AbstractButton) viewer.getToolBar().getComponent(3);
		assertEquals(1, viewer.page);

		SwingUtilities.invokeAndWait(() -> next.doClick());
		assertEquals(2, viewer.page);
		SwingUtilities.invokeAndWait(() -> previous.doClick());
		assertEquals(1, viewer.page);

		// The margins are known once the page has been painted.
		ImageComponent page = (ImageComponent) viewer.getPanel();
		page.setSize(1000, 1200);
		page.paint(new BufferedImage(1000, 1200, BufferedImage.TYPE_INT_RGB).getGraphics());
		click(page, page.getLeft(0) + 1);
		assertEquals(1, viewer.page);
		click(page, page.getRight(1) - 1);
		assertEquals(2, viewer.page);
		click(page, page.getLeft(0) + 1);
		assertEquals(1, viewer.page);
	}

	@Test
	public void backLeadsToThePerson() throws Exception
	{
		ReportViewer viewer = new ReportViewer(sessionId, callback);
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) viewer.getToolBar().getComponent(0)).doClick());
		assertEquals(DatabaseConnector.getInstance().getTestSession(sessionId).getPersonID(), administrated.get(0));
	}

	private static void click(JPanel page, int x) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> page.dispatchEvent(
			new MouseEvent(page, MouseEvent.MOUSE_CLICKED, 0, 0, x, 300, 1, false)));
	}
}
