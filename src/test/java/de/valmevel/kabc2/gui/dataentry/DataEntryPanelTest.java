/*
 * Drives DataEntryPanel through Swing the way a user would, and checks the results in the panel,
 * the store and the callback. Each test builds a panel for a birthday from birth, then sets and
 * accepts a test date through accept, then types into subtest fields, calculator boxes and tabs,
 * and clicks buttons found by their text. Option panes that the panel opens are answered by a
 * Swing timer that answer starts, and each pane's message is logged in messages. Calls on the
 * MainCallback proxy are logged in administrated. The private fields accept and subtestData are
 * read by reflection.
 */
package de.valmevel.kabc2.gui.dataentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.valmevel.kabc2.computation.DataStore;
import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.interfaces.MainCallback;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Test;

import com.toedter.calendar.JDateChooser;

/** Entering a new session for persons aged 3, 5 and 10 on 20.3.2020. */
public class DataEntryPanelTest {

	/**
	 * Shared store from DatabaseConnector; entriesAreSavedUpdatedShownAndReset inserts its person
	 * here and reads the saved sessions back from it.
	 */
	private static final DataStore store = DatabaseConnector.getInstance();
	/** Messages of the option panes the timer answered */
	private final List<String> messages = new ArrayList<String>();
	/**
	 * Argument of each administratePerson call on the callback, in call order.
	 */
	private final List<Object> administrated = new ArrayList<Object>();
	/**
	 * The proxy returns null for every method, so administratePerson is the only call that leaves
	 * a trace: its first argument is recorded.
	 */
	private final MainCallback callback = (MainCallback) Proxy.newProxyInstance(MainCallback.class.getClassLoader(),
			new Class<?>[] { MainCallback.class }, (proxy, method, args) -> {
				if (method.getName().equals("administratePerson"))
					administrated.add(args[0]);
				return null;
			});
	/**
	 * Set by answer; stays null in tests that expect no option pane.
	 */
	private Timer timer;

	/**
	 * Stops the answering timer so it cannot reply to dialogs of the next test.
	 */
	@After
	public void stopTimer() {
		if (timer != null)
			timer.stop();
	}

	@Test
	public void testDateEnablesTheSubtestsOfTheAge() throws Exception {
		// For each age, a subtest field must be enabled exactly when TestLabel counts it as a core
		// or substitute test of that age.
		for (int age : new int[] { 3, 5, 10 }) {
			SubtestData data = accept(new DataEntryPanel(callback, -1, birth(age)), 2020);
			for (int i = 0; i < TestLabel.SUBTESTS.length; i++)
				assertEquals(age + ": " + i, TestLabel.isCoreTest(age, i) || TestLabel.isSubstituteTest(age, i),
						data.getTextField(i).isEnabled());
		}
		// Dreiecke up to age 6: 0 to 31
		JTextField field = accept(new DataEntryPanel(callback, -1, birth(5)), 2020).getTextField(11);
		// The range at age 5 is 0 to 31, so "32" is refused and the field stays empty.
		field.setText("32");
		assertEquals("", field.getText());
		field.setText("31");
		assertEquals("31", field.getText());
		// a digit typed before the others is checked where it goes: 23 fits, 41 does not
		field.setText("3");
		// With the caret at 0, replaceSelection inserts before the existing digit, so the value
		// checked is the whole result, "23", and not just the new digit.
		field.setCaretPosition(0);
		field.replaceSelection("2");
		assertEquals("23", field.getText());
		// Inserting "4" before "1" would give 41, which is above 31, so the edit is refused and
		// "1" remains.
		field.setText("1");
		field.setCaretPosition(0);
		field.replaceSelection("4");
		assertEquals("1", field.getText());
	}

	@Test
	public void testDateBeforeTheBirthdayIsRejected() throws Exception {
		// The timer has to run before the date is accepted. Birth(5) is 15.1.2015, so the date
		// 20.3.2014 lies before the birthday and the panel shows a message pane, which the timer
		// confirms with OK.
		answer(JOptionPane.OK_OPTION);
		SubtestData data = accept(new DataEntryPanel(callback, -1, birth(5)), 2014);
		assertTrue(messages.toString(), messages.get(0).contains("unter 3 Jahren"));
		// After the rejected date, no subtest field is enabled.
		for (int i = 0; i < TestLabel.SUBTESTS.length; i++)
			assertFalse(data.getTextField(i).isEnabled());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void calculatorBoxesFillTheRawScore() throws Exception {
		DataEntryPanel panel = new DataEntryPanel(callback, -1, birth(10));
		SubtestData data = accept(panel, 2020);
		// Atlantis from u1.dat: last item given and points at the stop point
		Container box = CalculatorBox.getInstance(data.getTextField(0), 0).getContentPane();
		// The first combo box holds the last item given and the second holds the points.
		List<JComboBox<?>> combos = findAll(box, JComboBox.class);
		assertEquals("Aufgabe 54", combos.get(0).getItemAt(4));
		combos.get(0).setSelectedIndex(4);
		((JComboBox<Integer>) combos.get(1)).setSelectedItem(100);
		click(button(box, "Ok"));
		assertEquals("100", data.getTextField(0).getText());
		// another last item, or no points chosen, leaves no result
		combos.get(0).setSelectedIndex(3);
		click(button(box, "Ok"));
		assertEquals("", data.getTextField(0).getText());
		((JComboBox<Integer>) combos.get(1)).setSelectedItem(80);
		combos.get(1).setSelectedIndex(0);
		click(button(box, "Ok"));
		assertEquals("", data.getTextField(0).getText());
		// Zahlen nachsprechen: last item given minus errors
		box = CalculatorBox.getInstance(data.getTextField(4), 4).getContentPane();
		// The first text field is the last item given and the second is the errors: 21 − 2 = 19.
		findAll(box, JTextField.class).get(0).setText("21");
		findAll(box, JTextField.class).get(1).setText("2");
		click(button(box, "Ok"));
		assertEquals("19", data.getTextField(4).getText());
		// Geschichten ergänzen from age 7: "ohne Zeitwert" narrows the range to 25
		data.getTextField(3).setText("20");
		// This overload takes the subtest index, the SubtestData and a start value, instead of a
		// text field.
		box = CalculatorBox.getInstance(3, data, false, "20").getContentPane();
		// Ticking the first check box switches scoring to the variant without time, which allows
		// 22 and sets the additional points flag for subtest 3.
		click(findAll(box, JCheckBox.class).get(0));
		findAll(box, JTextField.class).get(0).setText("22");
		click(button(box, "Ok"));
		assertTrue(data.getData().isAdditionalPoints(3));
		assertEquals("22", data.getTextField(3).getText());
		// 26 is above the narrowed range of 25, so the field refuses it and stays empty.
		data.getTextField(3).setText("26");
		assertEquals("", data.getTextField(3).getText());
		// a new test after resetting is scored with time again
		click(button(panel, "Zurücksetzen"));
		accept(panel, 2020);
		assertFalse(data.getData().isAdditionalPoints(3));
	}

	@Test
	public void entriesAreSavedUpdatedShownAndReset() throws Exception {
		Person person = new Person();
		person.setFirstName("Test");
		person.setLastName("Eingabe");
		person.setBirthDay(birth(5));
		// A stored person gives the panel a real id to save sessions under.
		long personid = store.insertPerson(person);
		DataEntryPanel panel = new DataEntryPanel(callback, personid, birth(5));
		SubtestData data = accept(panel, 2020);
		data.getTextField(0).setText("30");
		// Tab 1 holds a text pane for comments, tab 2 holds check boxes for observations, and tab
		// 3 holds another text pane.
		JTabbedPane tabs = findAll(panel, JTabbedPane.class).get(0);
		findAll((Container) tabs.getComponentAt(1), JTextPane.class).get(0).setText("Überweisung");
		// Only visible check boxes are ticked and hidden ones are cleared, so at least one stored
		// observation is true.
		for (JCheckBox check : findAll((Container) tabs.getComponentAt(2), JCheckBox.class))
			check.setSelected(check.isVisible());
		findAll((Container) tabs.getComponentAt(3), JTextPane.class).get(0).setText("Bemerkung");
		answer(JOptionPane.OK_OPTION);
		// Saving twice, the second time with 31, must update the same session, which the count of
		// one session below confirms.
		click(button(panel, "Speichern"));
		data.getTextField(0).setText("31");
		click(button(panel, "Speichern"));

		TestSession[] sessions = store.getTestSessions(personid);
		assertEquals(1, sessions.length);
		assertEquals(31, sessions[0].getRawData(0));
		assertTrue(Arrays.asList(sessions[0].getComments()).containsAll(Arrays.asList("Überweisung", "Bemerkung")));
		assertTrue(Arrays.deepToString(sessions[0].getBehavioralObservation()).contains("true"));

		// This constructor takes a session id and loads that stored session into the fields and
		// tabs.
		DataEntryPanel again = new DataEntryPanel(callback, personid, sessions[0].getTestSessionID(), birth(5));
		SubtestData shown = subtestData(again);
		assertEquals("31", shown.getTextField(0).getText());
		tabs = findAll(again, JTabbedPane.class).get(0);
		assertEquals("Überweisung", findAll((Container) tabs.getComponentAt(1), JTextPane.class).get(0).getText());
		// Zurücksetzen empties the fields of a loaded session too.
		click(button(again, "Zurücksetzen"));
		assertEquals("", shown.getTextField(0).getText());

		// The messages list is cleared so that only the prompt for this step is compared.
		messages.clear();
		// Answering NO to the save prompt means leaving without saving, after which the panel
		// hands its person id to administratePerson.
		answer(JOptionPane.NO_OPTION);
		click(button(again, "Personenverwaltung"));
		assertEquals("[Sollen die Eingaben gespeichert werden?]", messages.toString());
		assertEquals(Arrays.asList((Object) personid), administrated);
	}

	/** Birthday 15.1. of a person aged years on 20.3.2020 */
	private static int[] birth(int years) {
		// Example: birth(5) gives {2015, 1, 15}; on 20.3.2020 the birthday has passed, so the age
		// is 5.
		return new int[] { 2020 - years, 1, 15 };
	}

	/** Sets the test date 20.3. of the year and accepts it. */
	private static SubtestData accept(DataEntryPanel panel, int year) throws Exception {
		SubtestData data = subtestData(panel);
		// GregorianCalendar counts months from 0, so 2 is March. The date chooser is set on the
		// event thread.
		SwingUtilities.invokeAndWait(() -> findAll(data.getPanel(), JDateChooser.class).get(0).setDate(
				new GregorianCalendar(year, 2, 20).getTime()));
		Field accept = SubtestData.class.getDeclaredField("accept");
		accept.setAccessible(true);
		// The accept button is private to SubtestData, so it is read by reflection and then
		// clicked.
		click((JButton) accept.get(data));
		return data;
	}

	private static SubtestData subtestData(DataEntryPanel panel) throws Exception {
		Field field = DataEntryPanel.class.getDeclaredField("subtestData");
		field.setAccessible(true);
		return (SubtestData) field.get(panel);
	}

	/** Clicks on the event thread; the timer answers the option panes that show. */
	private static void click(AbstractButton button) throws Exception {
		// invokeAndWait returns only after doClick's handlers finish. A modal pane opened by a
		// handler keeps dispatching events, so the timer can still fire and close it, and only
		// then does this call return.
		SwingUtilities.invokeAndWait(() -> button.doClick());
	}

	private void answer(int option) {
		// Every 200 ms, each showing JDialog is searched for option panes. Each pane's message is
		// recorded and setValue with the option closes it. The timer keeps firing until it is
		// stopped.
		timer = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					for (JOptionPane pane : findAll((Container) w, JOptionPane.class)) {
						messages.add(String.valueOf(pane.getMessage()));
						pane.setValue(option);
					}
		});
		timer.start();
	}

	/**
	 * Returns the first button, in depth-first order, whose text matches exactly; returns null if
	 * none matches.
	 */
	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : findAll(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> findAll(Container c, Class<? super T> type) {
		List<T> list = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				list.add((T) child);
			if (child instanceof Container)
				list.addAll(findAll((Container) child, type));
		}
		return list;
	}
}
