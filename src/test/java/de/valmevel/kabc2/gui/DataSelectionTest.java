/*
 * Tests the DataSelection dialog that opens a session's protocol. store points user.home to a new
 * temporary directory and stores one person with two sessions through DatabaseConnector. choose
 * shows the dialog on the event thread, waits for it from the test thread, selects the person and
 * a session entry and confirms; the callback, a dynamic proxy, records each displayProtocol
 * argument and returns null for every call. The tests expect entry 2 of the session box to open
 * the later session and entry 0 to open nothing.
 */
package de.valmevel.kabc2.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.interfaces.MainCallback;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** "Protokoll direkt anwählen": a person and one of its sessions open that session's protocol. */
public class DataSelectionTest
{
	/**
	 * Id of the later session, dated 2024, which entry 2 of the session box must open.
	 */
	private static long sessionId;
	/** Sessions whose protocol the selection asked for */
	private final List<Object> opened = new ArrayList<Object>();
	/**
	 * Built per test instance, so opened starts empty in every test.
	 */
	private final MainCallback callback = (MainCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
		new Class<?>[] { MainCallback.class }, (proxy, method, args) -> {
			if (method.getName().equals("displayProtocol"))
				opened.add(args[0]);
			return null;
		});

	@BeforeClass
	public static void store() throws Exception
	{
		// Set before the store is first used in this class.
		System.setProperty("user.home", Files.createTempDirectory("selection").toString());
		Person person = new Person();
		person.setFirstName("Erika");
		person.setLastName("Auswahl");
		person.setBirthDay(new int[] { 2014, 1, 15 });
		long personId = DatabaseConnector.getInstance().insertPerson(person);
		TestSession first = new TestSession();
		first.setTestDay(new int[] { 2023, 6, 1 });
		DatabaseConnector.getInstance().insertTestSession(personId, first);
		TestSession second = new TestSession();
		second.setTestDay(new int[] { 2024, 6, 1 });
		sessionId = DatabaseConnector.getInstance().insertTestSession(personId, second);
	}

	@Test
	public void opensTheChosenSessionsProtocol() throws Exception
	{
		choose(2);
		assertEquals(1, opened.size());
		assertEquals(sessionId, opened.get(0));
	}

	@Test
	public void nothingOpensWithoutASession() throws Exception
	{
		choose(0);
		assertTrue(opened.isEmpty());
	}

	/** Shows the selection, chooses the person and the session at the given entry and confirms */
	private void choose(int session) throws Exception
	{
		// The callback is handed over before display runs.
		DataSelection.getInstance(callback);
		boolean[] closed = { false };
		// display runs on the event thread; closed is set only once display has returned, which
		// the loop below waits for.
		SwingUtilities.invokeLater(() -> {
			DataSelection.display();
			closed[0] = true;
		});
		JDialog dialog = null;
		// The test fails if the dialog has not both appeared and closed within 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (dialog == null || !closed[0])
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			for (Window w : Window.getWindows())
				if (dialog == null && w instanceof JDialog && w.isShowing())
				{
					dialog = (JDialog) w;
					JDialog d = dialog;
					SwingUtilities.invokeAndWait(() -> {
						List<JComboBox<?>> boxes = new ArrayList<JComboBox<?>>();
						find(d, boxes);
						// The first box found holds the persons and the second the sessions; index
						// 1 of the first box picks the stored person.
						boxes.get(0).setSelectedIndex(1);
						boxes.get(1).setSelectedIndex(session);
						((JOptionPane) d.getContentPane().getComponent(0)).setValue("OK");
					});
				}
			Thread.sleep(50);
		}
	}

	/**
	 * Collects every combo box below c in depth-first order; a box's own children are not
	 * searched.
	 */
	private static void find(Container c, List<JComboBox<?>> boxes)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JComboBox)
				boxes.add((JComboBox<?>) child);
			else if (child instanceof Container)
				find((Container) child, boxes);
		}
	}
}
