package de.valmevel.kabc2.gui.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.valmevel.kabc2.KABC2;
import de.valmevel.kabc2.computation.DataStore;
import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.DataContainer;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.PersonLabel;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.gui.dataentry.DataEntryPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jfree.data.Range;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The person administration in the main window of the program, on the local H2 store. */
public class PersonAdministrationTest
{
	private static KABC2 main;
	private static DataStore store;
	/** Messages of the option panes the timer closed */
	private final List<String> messages = new ArrayList<String>();
	private Timer timer;

	@BeforeClass
	public static void start() throws Exception
	{
		PrintStream err = System.err;
		TestLabel.PREFS.clear();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { main = new KABC2(); }
		});
		// The start thread opens the database and shows the person administration, then resets the cursor.
		for(int i = 0; i < 300 && main.getFrame().getCursor().getType() == Cursor.WAIT_CURSOR; i++)
			Thread.sleep(100);
		System.setErr(err);
		store = DatabaseConnector.getInstance();
	}

	@Before
	public void clear()
	{
		for(PersonLabel pl : store.getPersonLabels())
			store.removePerson(pl.getId());
	}

	@After
	public void stopTimer()
	{
		if(timer != null) timer.stop();
	}

	@Test
	public void newPersonIsSavedAndListed() throws Exception
	{
		final PersonAdministration pa = new PersonAdministration(main, true);
		pa.textField[0].setText("Anna");
		pa.textField[1].setText("Muster");
		pa.birthday.setDate(new GregorianCalendar(2015, 2, 1).getTime());
		pa.sex.setSelectedIndex(2);
		pa.textField[4].setText("01067");
		pa.textField[6].setText("42");
		click(pa.button[5]);

		assertEquals(1, store.getPersonLabels().size());
		Person p = store.getPerson(store.getPersonLabels().get(0).getId());
		assertEquals("Anna Muster 1.3.2015 2 1067 42", p.getName() + " " + p.getBirthDayString() + " "
			+ p.getSex() + " " + p.getPlz() + " " + p.getTestID());
		assertEquals("Anna Muster (1.3.2015)", pa.list.getSelectedValue());
	}

	@Test
	public void missingBirthdayIsReported() throws Exception
	{
		PersonAdministration pa = new PersonAdministration(main, true);
		pa.textField[0].setText("Anna");
		pa.textField[1].setText("Muster");
		answer(JOptionPane.OK_OPTION, null);
		click(pa.button[5]);

		assertTrue(messages.toString(), messages.get(0).contains("Geburtsdatum"));
		assertEquals(0, store.getPersonLabels().size());
	}

	@Test
	public void editPerson() throws Exception
	{
		long id = person("Anna", "Muster");
		PersonAdministration pa = new PersonAdministration(main, id);
		assertEquals("Anna", pa.textField[0].getText());
		pa.textField[1].setText("Beispiel");
		click(pa.button[5]);

		assertEquals(1, store.getPersonLabels().size());
		assertEquals("Beispiel", store.getPerson(id).getLastName());
		assertEquals("Anna Beispiel (1.3.2015)", pa.list.getSelectedValue());
	}

	@Test
	public void deletePersonWithSessions() throws Exception
	{
		long id = person("Anna", "Muster");
		session(id);
		PersonAdministration pa = new PersonAdministration(main, id);
		answer(JOptionPane.YES_OPTION, null);
		click(pa.button[1]);

		assertEquals(0, store.getPersonLabels().size());
		assertEquals(0, store.getTestSessionLabels(id).size());
		assertEquals(0, pa.list.getModel().getSize());
	}

	@Test
	public void sessionButtonsReachDataEntry() throws Exception
	{
		long id = person("Anna", "Muster");
		session(id);
		PersonAdministration pa = new PersonAdministration(main, id);
		assertEquals(1, find(pa.sessionPanel, JList.class).getModel().getSize());
		click(button(pa.sessionPanel, "Neu"));

		assertNotNull(find(main.getFrame().getContentPane(), DataEntryPanel.class));
	}

	@Test
	public void exportThenImport() throws Exception
	{
		long id = person("Anna", "Muster");
		session(id);
		File file = new File(Files.createTempDirectory("export").toFile(), "personen.dat");
		PersonAdministration pa = new PersonAdministration(main, id);
		answer(JOptionPane.OK_OPTION, file);
		click(pa.button[2]);
		store.removePerson(id);

		click(pa.button[3]);

		assertEquals(1, store.getPersonLabels().size());
		long newId = store.getPersonLabels().get(0).getId();
		assertEquals(1, store.getTestSessions(newId).length);
		assertEquals(12, store.getTestSessions(newId)[0].getRawData(0));
		assertEquals("Anna Muster (1.3.2015)", pa.list.getModel().getElementAt(0));
	}

	@Test
	public void importOfPresentPersonAsksAndNoSkips() throws Exception
	{
		long id = person("Anna", "Muster");
		File file = File.createTempFile("export", ".dat");
		main.save(file, new long[] { id });
		PersonAdministration pa = new PersonAdministration(main, false);
		answer(JOptionPane.NO_OPTION, file);
		click(pa.button[3]);

		assertTrue(messages.toString(), messages.get(0).contains("bereits"));
		assertEquals(1, store.getPersonLabels().size());
	}

	@Test
	public void importRejectsForeignClass() throws Exception
	{
		File file = File.createTempFile("foreign", ".dat");
		Person person = new Person();
		person.setFirstName("Anna");
		person.setBirthDay(new int[] { 2015, 3, 1 });
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(new Range(0, 1));
		out.writeObject(new DataContainer(person, new TestSession[0]));
		out.close();
		PersonAdministration pa = new PersonAdministration(main, false);
		answer(JOptionPane.OK_OPTION, file);
		click(pa.button[3]);

		assertTrue(messages.toString(), messages.get(0).contains("Klasse ist im Datenformat nicht vorgesehen"));
		assertEquals(0, store.getPersonLabels().size());
	}

	@Test
	public void aggregateSelectedPersons() throws Exception
	{
		long a = person("Anna", "Muster");
		session(a);
		session(a);
		long b = person("Bert", "Beispiel");
		session(b);
		person("Carla", "Keinetest");
		File file = new File(Files.createTempDirectory("aggregate").toFile(), "daten.txt");
		PersonAdministration pa = new PersonAdministration(main, false);
		pa.list.setSelectedIndices(new int[] { 0, 1 });
		answer(JOptionPane.OK_OPTION, file);
		click(pa.button[4]);

		String[] rows = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n");
		assertEquals(4, rows.length);
		assertTrue(rows[1].startsWith("Anna\tMuster\t1.3.2015"));
		assertTrue(rows[3].startsWith("Bert\tBeispiel\t1.3.2015"));
	}

	private static long person(String first, String last)
	{
		Person p = new Person();
		p.setFirstName(first);
		p.setLastName(last);
		p.setBirthDay(new int[] { 2015, 3, 1 });
		return store.insertPerson(p);
	}

	private static void session(long personid)
	{
		TestSession s = new TestSession();
		s.setTestDay(new int[] { 2020, 6, 1 });
		s.setAge(new int[] { 5, 3, 0 });
		s.setRawData(0, 12);
		store.insertTestSession(personid, s);
	}

	/** Clicks on the event thread; modal dialogs opened by the click are closed by the timer. */
	private static void click(final AbstractButton b) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { b.doClick(); }
		});
	}

	/**
	 * Closes every dialog that shows: an option pane with the given answer (its message is
	 * recorded), a file chooser with the given file.
	 */
	private void answer(final int option, final File file)
	{
		timer = new Timer(200, e -> {
			for(Window w : Window.getWindows())
			{
				if(!(w instanceof JDialog) || !w.isShowing()) continue;
				JOptionPane pane = find((Container) w, JOptionPane.class);
				if(pane != null)
				{
					messages.add(String.valueOf(pane.getMessage()));
					pane.setValue(option);
				}
				JFileChooser chooser = find((Container) w, JFileChooser.class);
				if(chooser != null)
				{
					chooser.setSelectedFile(file);
					chooser.approveSelection();
				}
			}
		});
		timer.start();
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Class<T> type)
	{
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child)) return (T) child;
			if(child instanceof Container)
			{
				T t = find((Container) child, type);
				if(t != null) return t;
			}
		}
		return null;
	}

	private static AbstractButton button(Container c, String text)
	{
		for(Component child : c.getComponents())
		{
			if(child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if(child instanceof Container)
			{
				AbstractButton b = button((Container) child, text);
				if(b != null) return b;
			}
		}
		return null;
	}
}
