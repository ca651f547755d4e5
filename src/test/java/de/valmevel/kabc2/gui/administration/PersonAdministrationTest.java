/*
 * Drives the person administration panel of a KABC2 main window on the local store: creating,
 * editing and deleting persons and sessions, export and import, and aggregation into a text file.
 * start clears the prefs, builds the main window on the event thread and waits for its startup to
 * finish; each test begins with an empty store. Buttons are clicked on the event thread, and
 * dialogs opened by the clicks are answered by a timer that answer installs and stopTimer stops
 * after the test. Fields are reached by their position in the person form.
 */
package de.valmevel.kabc2.gui.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.toedter.calendar.JDateChooser;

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
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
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
		// Whatever System.err was before the window is built is restored once startup has
		// finished.
		PrintStream err = System.err;
		TestLabel.PREFS.clear();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { main = new KABC2(); }
		});
		// The start thread opens the database and shows the person administration, then resets the cursor.
		for(int i = 0; i < 300 && main.getFrame().getCursor().getType() == Cursor.WAIT_CURSOR; i++)
			Thread.sleep(100);
		System.setErr(err);
		// Taken after startup, so it is the store the running program uses.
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
		// timer is set only by answer, and JUnit makes a new instance per test, so it is null in
		// tests that never call answer.
		if(timer != null) timer.stop();
	}

	@Test
	public void newPersonIsSavedAndListed() throws Exception
	{
		JPanel pa = new PersonAdministration(main, true).getPanel();
		field(pa, 0).setText("Anna");
		field(pa, 1).setText("Muster");
		// GregorianCalendar counts months from 0, so month 2 is March and the date reads back as
		// 1.3.2015.
		find(pa, JDateChooser.class).setDate(new GregorianCalendar(2015, 2, 1).getTime());
		find(pa, JComboBox.class).setSelectedIndex(2);
		// The postal code "01067" is read back as 1067 in the assertion below.
		field(pa, 4).setText("01067");
		field(pa, 6).setText("42");
		click(button(pa, "Speichern"));

		assertEquals(1, store.getPersonLabels().size());
		Person p = store.getPerson(store.getPersonLabels().get(0).getId());
		assertEquals("Anna Muster 1.3.2015 2 1067 42", p.getName() + " " + p.getBirthDayString() + " "
			+ p.getSex() + " " + p.getPlz() + " " + p.getTestID());
		assertEquals("Anna Muster (1.3.2015)", find(pa, JList.class).getSelectedValue());
	}

	@Test
	public void missingBirthdayIsReported() throws Exception
	{
		JPanel pa = new PersonAdministration(main, true).getPanel();
		field(pa, 0).setText("Anna");
		field(pa, 1).setText("Muster");
		// Without a birthday, saving shows a message naming the missing date and stores nothing.
		answer(JOptionPane.OK_OPTION, null);
		click(button(pa, "Speichern"));

		assertTrue(messages.toString(), messages.get(0).contains("Geburtsdatum"));
		assertEquals(0, store.getPersonLabels().size());
	}

	@Test
	public void editPerson() throws Exception
	{
		long id = person("Anna", "Muster");
		JPanel pa = new PersonAdministration(main, id).getPanel();
		assertEquals("Anna", field(pa, 0).getText());
		field(pa, 1).setText("Beispiel");
		click(button(pa, "Speichern"));

		assertEquals(1, store.getPersonLabels().size());
		assertEquals("Beispiel", store.getPerson(id).getLastName());
		assertEquals("Anna Beispiel (1.3.2015)", find(pa, JList.class).getSelectedValue());
	}

	@Test
	public void deletePersonWithSessions() throws Exception
	{
		long id = person("Anna", "Muster");
		session(id);
		JPanel pa = new PersonAdministration(main, id).getPanel();
		// Confirming with "Ja" deletes the person together with its session, and the list empties.
		answer(JOptionPane.YES_OPTION, null);
		click(button(pa, "Löschen"));

		assertEquals(0, store.getPersonLabels().size());
		assertEquals(0, store.getTestSessionLabels(id).size());
		assertEquals(0, find(pa, JList.class).getModel().getSize());
	}

	@Test
	public void sessionButtonsAddEditAndDelete() throws Exception
	{
		long id = person("Anna", "Muster");
		session(id);
		JPanel pa = new PersonAdministration(main, id).getPanel();
		// The session list and its buttons share the panel two levels above the Bearbeiten button.
		Container sessions = button(pa, "Bearbeiten").getParent().getParent();
		JList list = find(sessions, JList.class);
		assertEquals(1, list.getModel().getSize());
		click(button(sessions, "Neu"));

		assertNotNull(find(main.getFrame().getContentPane(), DataEntryPanel.class));

		list.setSelectedIndex(0);
		click(button(sessions, "Bearbeiten"));
		DataEntryPanel entry = find(main.getFrame().getContentPane(), DataEntryPanel.class);
		// The field showing the session's raw score 12 is changed to 13; saving is confirmed and
		// the stored score reads 13.
		find(entry, JTextField.class, f -> f.getText().equals("12")).setText("13");
		answer(JOptionPane.YES_OPTION, null);
		click(button(entry, "Speichern"));
		assertEquals(1, store.getTestSessions(id).length);
		assertEquals(13, store.getTestSessions(id)[0].getRawData(0));

		// The timer from the earlier answer call is still running and keeps answering "Ja", so the
		// delete goes through and both store and list are empty.
		click(button(sessions, "Löschen"));
		assertEquals(0, store.getTestSessionLabels(id).size());
		assertEquals(0, list.getModel().getSize());
	}

	@Test
	public void exportThenImport() throws Exception
	{
		long id = person("Anna", "Muster");
		session(id);
		File file = new File(Files.createTempDirectory("export").toFile(), "personen.dat");
		JPanel pa = new PersonAdministration(main, id).getPanel();
		// One timer serves both file choosers, so export and import use the same file.
		answer(JOptionPane.OK_OPTION, file);
		click(button(pa, "Exportieren"));
		store.removePerson(id);

		// The import creates a new person id; the session and its raw score 12 come back with it.
		click(button(pa, "Importieren"));

		assertEquals(1, store.getPersonLabels().size());
		long newId = store.getPersonLabels().get(0).getId();
		assertEquals(1, store.getTestSessions(newId).length);
		assertEquals(12, store.getTestSessions(newId)[0].getRawData(0));
		assertEquals("Anna Muster (1.3.2015)", find(pa, JList.class).getModel().getElementAt(0));
	}

	@Test
	public void importOfPresentPersonAsksAndNoSkips() throws Exception
	{
		long id = person("Anna", "Muster");
		File file = File.createTempFile("export", ".dat");
		// The file is written through main.save; "Nein" to the question that the person already
		// exists leaves one person in the store.
		main.save(file, new long[] { id });
		JPanel pa = new PersonAdministration(main, false).getPanel();
		answer(JOptionPane.NO_OPTION, file);
		click(button(pa, "Importieren"));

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
		// A JFreeChart Range is written ahead of the DataContainer; the import must refuse the
		// unexpected class and store nothing.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		out.writeObject(new Range(0, 1));
		out.writeObject(new DataContainer(person, new TestSession[0]));
		out.close();
		JPanel pa = new PersonAdministration(main, false).getPanel();
		answer(JOptionPane.OK_OPTION, file);
		click(button(pa, "Importieren"));

		assertTrue(messages.toString(), messages.get(0).contains("Klasse ist im Datenformat nicht vorgesehen"));
		assertEquals(0, store.getPersonLabels().size());
	}

	@Test
	public void aggregateSelectedPersons() throws Exception
	{
		// Anna has two sessions, Bert one, Carla none; the first two list entries are selected.
		long a = person("Anna", "Muster");
		session(a);
		session(a);
		long b = person("Bert", "Beispiel");
		session(b);
		person("Carla", "Keinetest");
		File file = new File(Files.createTempDirectory("aggregate").toFile(), "daten.txt");
		JPanel pa = new PersonAdministration(main, false).getPanel();
		find(pa, JList.class).setSelectedIndices(new int[] { 0, 1 });
		answer(JOptionPane.OK_OPTION, file);
		click(button(pa, "Aggregieren"));

		String[] rows = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n");
		// Four lines are expected, with Anna's line at index 1 and Bert's at index 3.
		assertEquals(4, rows.length);
		assertTrue(rows[1].startsWith("Anna\tMuster\t1.3.2015"));
		assertTrue(rows[3].startsWith("Bert\tBeispiel\t1.3.2015"));
	}

	private static long person(String first, String last)
	{
		Person p = new Person();
		p.setFirstName(first);
		p.setLastName(last);
		// The same birthday for every person, matching the "(1.3.2015)" shown in the list labels.
		p.setBirthDay(new int[] { 2015, 3, 1 });
		return store.insertPerson(p);
	}

	private static void session(long personid)
	{
		TestSession s = new TestSession();
		s.setTestDay(new int[] { 2020, 6, 1 });
		s.setAge(new int[] { 5, 3, 0 });
		// Raw score 12, which the edit and import tests look for.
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
		// Every 200 ms, each showing dialog is handled: an option pane's message is recorded and
		// the option is set as its value, and a file chooser approves the file. The timer keeps
		// running until stopTimer, so every later dialog in the test gets the same answer.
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

	private static <T> T find(Container c, Class<T> type)
	{
		return find(c, type, t -> true);
	}

	/** The first component of the type that passes the test, depth first */
	@SuppressWarnings("unchecked")
	private static <T> T find(Container c, Class<T> type, Predicate<T> test)
	{
		// Depth-first pre-order search; null if no component matches.
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child) && test.test((T) child)) return (T) child;
			if(child instanceof Container)
			{
				T t = find((Container) child, type, test);
				if(t != null) return t;
			}
		}
		return null;
	}

	/**
	 * Needs an exact text match, so "Neu" does not match a longer label.
	 */
	private static AbstractButton button(Container c, String text)
	{
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * Text field n of the person form, the form that holds Speichern: 0 first name, 1 last name,
	 * 2 street, 3 house number, 4 postal code, 5 place, 6 test ID
	 */
	private static JTextField field(Container c, int n)
	{
		// Only direct children of the Speichern button's parent count, in component order; n
		// beyond the number of text fields throws.
		return (JTextField) Arrays.stream(button(c, "Speichern").getParent().getComponents())
			.filter(f -> f instanceof JTextField).toArray()[n];
	}
}
