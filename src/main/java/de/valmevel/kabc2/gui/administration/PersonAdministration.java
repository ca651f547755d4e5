/*
 * Builds the person administration: a list of the active store's persons with action buttons, a
 * form for one person and a panel with that person's test sessions. Selecting rows runs
 * showSelection, which loads the person into the form and sets personid. save inserts when
 * personid is -1 and updates otherwise, then reloads through updateListBox, which selects the
 * saved person again. personList and the list rows are always replaced together, so row i names
 * personList.get(i).
 */
package de.valmevel.kabc2.gui.administration;

import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.toedter.calendar.JDateChooser;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.PersonLabel;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.interfaces.MainCallback;
import de.valmevel.tools.file.FileDialog;
import de.valmevel.tools.gui.documents.IntegerDocument;
import de.valmevel.tools.gui.documents.StringDocument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The person administration: the list of all persons of the active store, a form
 * for the data of a new or the selected person and the test sessions of the
 * selected person.
 */
public class PersonAdministration
{
	/** 0 Neu, 1 Löschen, 2 Exportieren, 3 Importieren, 4 Aggregieren, 5 Speichern */
	private final JButton[] button = new JButton[6];
	
	/** The persons of the active store; row i of the list is personList.get(i) */
	private final JList list = new JList();
	/**
	 * Replaced by every updateListBox call; getSelectedIds and showSelection read it by row index.
	 */
	private ArrayList<PersonLabel> personList = new ArrayList<PersonLabel>();
	
	/** 0 first name, 1 last name, 2 street, 3 house number, 4 postal code, 5 place, 6 test ID */
	private final JTextField[] textField = new JTextField[7];
	private final JDateChooser birthday = new JDateChooser("dd.MM.yyyy", "##.##.####", '-');
	/**
	 * The selected index is stored as the person's sex code, so the order of SEX_ADJECTIVE fixes
	 * the stored values.
	 */
	private final JComboBox sex = new JComboBox(TestLabel.SEX_ADJECTIVE);
	private final JTextArea comment = new JTextArea(4, 16);
	
	/** Holds the session administration of the selected person */
	private final JPanel sessionPanel = new JPanel(new BorderLayout());
	
	private final MainCallback callback;
	
	/** The id of the person shown in the form, -1 for a new person */
	private long personid = -1;
	
	private final FileNameExtensionFilter filter = new FileNameExtensionFilter("Export-Datei", "dat");
	
	/**
	 * @param callback the main window
	 * @param newPerson true puts the focus into the empty form for a new person
	 */
	public PersonAdministration(MainCallback callback, boolean newPerson)
	{
		this.callback = callback;
		// The components must exist before updateListBox runs, because it calls showSelection,
		// which writes into the buttons, the fields and the session panel.
		initComponents();
		updateListBox(-1);
		if(newPerson)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					textField[0].requestFocusInWindow();
				}
			});
	}
	
	/**
	 * @param callback the main window
	 * @param personid the person that is selected
	 */
	public PersonAdministration(MainCallback callback, long personid)
	{
		this.callback = callback;
		initComponents();
		// If no listed person has this id, nothing is selected and the form stays empty.
		updateListBox(personid);
	}
	
	private void initComponents()
	{
		for(int i = 0; i < textField.length; ++i)
			textField[i] = new JTextField(16);
		textField[3].setDocument(new StringDocument(textField[3], 5));
		// save passes the text of fields 4 and 6 to Integer.parseInt whenever it is not empty, so
		// any text these documents let through that is not an int throws NumberFormatException
		// there.
		textField[4].setDocument(new IntegerDocument(textField[4], 5));
		textField[6].setDocument(new IntegerDocument(textField[6], 9));
		comment.setLineWrap(true);
		comment.setWrapStyleWord(true);
		
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skipping events while the selection is still adjusting runs showSelection once
				// per finished change instead of at every step of a drag.
				if(!e.getValueIsAdjusting()) showSelection();
			}
		});
		
		// The order must match the indices in the comment on button, which the listeners and
		// showSelection rely on.
		String[] label = { "Neu", "Löschen", "Exportieren", "Importieren", "Aggregieren", "Speichern" };
		for(int i = 0; i < button.length; ++i)
			button[i] = new JButton(label[i]);
		
		button[0].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing a selection fires the listener, so showSelection empties the form and
				// sets personid to -1, and the next save becomes an insert. When nothing was
				// selected, no event fires and the typed text stays.
				list.clearSelection();
				textField[0].requestFocusInWindow();
			}
		});
		
		button[1].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int r = JOptionPane.showConfirmDialog(
					callback.getContentPane(),
					"Sollen die ausgewählten Personen mit allen Testergebnissen wirklich gelöscht werden?",
					"Warnung!", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
				// Only YES continues; NO and closing the dialog both abort.
				if(r != JOptionPane.YES_OPTION) return;
				String log = "";
				// The messages from removePerson are appended for every id, so one failing id does
				// not stop the others, and all errors appear in one dialog.
				for(long id : getSelectedIds())
					log += DatabaseConnector.getInstance().removePerson(id);
				if(log.length() > 0)
					JOptionPane.showMessageDialog(callback.getContentPane(), log, "Fehler beim Löschen", JOptionPane.ERROR_MESSAGE);
				updateListBox(-1);
			}
		});
		
		button[2].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String filename = FileDialog.showFileSaveDialog(callback.getFrame(),
					TestLabel.path + File.separator + TestLabel.TEST_NAME + "-Export.dat", filter);
				if(filename.equals("")) return;
				// E.g. "kabc" becomes "kabc.dat"; a name already ending in .dat is kept as it is.
				if(!filename.endsWith(".dat")) filename += ".dat";
				callback.save(new File(filename), getSelectedIds());
			}
		});
		
		button[3].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String filename = FileDialog.showFileOpenDialog(callback.getFrame(), TestLabel.path, filter);
				if(filename.equals("")) return;
				callback.importDataBase(new File(filename));
				updateListBox(-1);
			}
		});
		
		button[4].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				callback.aggregate(getSelectedIds());
			}
		});
		
		button[5].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
	}
	
	/**
	 * Stores the form as a new person or, if a person is selected, as that person.
	 * Missing names or birthday are reported instead.
	 */
	private void save()
	{
		// Trimming rejects names made only of spaces. Names are stored trimmed, while the other
		// text fields are stored as typed.
		if(textField[0].getText().trim().length() == 0 || textField[1].getText().trim().length() == 0)
		{
			JOptionPane.showMessageDialog(callback.getContentPane(),
				"Bitte geben Sie den Vor- und den Nachnamen ein.", "Fehlende Angaben", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The chooser reports null when it holds no date, and nothing is saved then.
		if(birthday.getDate() == null)
		{
			JOptionPane.showMessageDialog(callback.getContentPane(),
				"Bitte geben Sie das Geburtsdatum im Format TT.MM.JJJJ ein.", "Fehlende Angaben", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Calendar c = new GregorianCalendar();
		c.setTime(birthday.getDate());
		
		Person person = new Person();
		person.setId(personid);
		person.setFirstName(textField[0].getText().trim());
		person.setLastName(textField[1].getText().trim());
		// Calendar.MONTH counts from 0, so March gives 2 and is stored as 3; showSelection
		// subtracts 1 again.
		person.setBirthDay(new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH) });
		person.setSex(sex.getSelectedIndex());
		person.setStreet(textField[2].getText());
		person.setStreetNumber(textField[3].getText());
		// An empty postal code keeps the default 0. A code such as 01067 is stored as 1067, and
		// showSelection pads it back to five digits.
		if(textField[4].getText().length() > 0) person.setPlz(Integer.parseInt(textField[4].getText()));
		person.setDomicile(textField[5].getText());
		// An empty test ID keeps the default -1, which showSelection shows as an empty field.
		if(textField[6].getText().length() > 0) person.setTestID(Integer.parseInt(textField[6].getText()));
		person.setComment(comment.getText());
		
		// personid comes from showSelection and is -1 when zero or several rows are selected, so
		// the form is then saved as a new person.
		if(personid < 0)
		{
			long id = DatabaseConnector.getInstance().insertPerson(person);
			// A negative id means the insert failed; the form keeps its input because the list is
			// not reloaded.
			if(id < 0)
			{
				JOptionPane.showMessageDialog(callback.getContentPane(),
					"Die Person " + person.getName() + " konnte nicht gespeichert werden.", "Fehler beim Speichern", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Selecting the new row makes showSelection load that person and take its id as
			// personid, so saving again updates this person instead of inserting a copy.
			updateListBox(id);
		}
		else
		{
			// Non-empty text from updatePerson is shown as an error. The list and the form are
			// reloaded from the store either way.
			String log = DatabaseConnector.getInstance().updatePerson(person);
			if(log.length() > 0)
				JOptionPane.showMessageDialog(callback.getContentPane(), log, "Fehler beim Speichern", JOptionPane.ERROR_MESSAGE);
			updateListBox(personid);
		}
	}
	
	/**
	 * Shows the selected person in the form with its test sessions, or an
	 * empty form if none or several persons are selected.
	 */
	private void showSelection()
	{
		int[] rows = list.getSelectedIndices();
		// Löschen, Exportieren and Aggregieren need at least one selected row. Importieren (3)
		// stays enabled, and Neu and Speichern are left untouched.
		for(int i = 1; i < 5; ++i)
			if(i != 3) button[i].setEnabled(rows.length > 0);
		
		Person person = new Person();
		// Only a single selected row loads a person. With none or several, the empty Person with
		// id -1 fills the form.
		if(rows.length == 1) person = DatabaseConnector.getInstance().getPerson(personList.get(rows[0]).getId());
		personid = person.getId();
		
		textField[0].setText(person.getFirstName());
		textField[1].setText(person.getLastName());
		// A new person gets no date; for a stored person, the 1-based month is turned back into
		// Calendar's 0-based month.
		birthday.setDate(personid < 0 ? null : new GregorianCalendar(person.getBirthDay(0), person.getBirthDay(1) - 1, person.getBirthDay(2)).getTime());
		sex.setSelectedIndex(person.getSex());
		textField[2].setText(person.getStreet());
		textField[3].setText(person.getStreetNumber());
		// The pattern 00000 pads to five digits, e.g. 1067 shows as 01067; 0 or less shows as an
		// empty field.
		textField[4].setText(person.getPlz() > 0 ? new DecimalFormat("00000").format(person.getPlz()) : "");
		textField[5].setText(person.getDomicile());
		textField[6].setText(person.getTestID() > -1 ? "" + person.getTestID() : "");
		comment.setText(person.getComment());
		
		sessionPanel.removeAll();
		// A new SessionAdministration is built for every selection, and none is shown for a new
		// person.
		if(personid > -1) sessionPanel.add(new SessionAdministration(callback, personid).getPanel());
		sessionPanel.revalidate();
		sessionPanel.repaint();
	}
	
	/**
	 * Reloads the persons of the active store into the list.
	 * 
	 * @param selected the id of the person to select, -1 for none
	 */
	private void updateListBox(long selected)
	{
		personList = DatabaseConnector.getInstance().getPersonLabels();
		String[] data = new String[personList.size()];
		for(int i = 0; i < data.length; ++i)
			data[i] = personList.get(i).getLabel() + " (" + personList.get(i).getBirthday() + ")";
		list.setListData(data);
		// setSelectedIndex fires the selection listener. The last row with a matching id ends up
		// selected, and none is selected if no id matches.
		for(int i = 0; i < data.length; ++i)
			if(personList.get(i).getId() == selected) list.setSelectedIndex(i);
		// Called directly because no selection event fires when nothing was selected before and
		// nothing is selected now, yet the form must still match the list.
		showSelection();
	}
	
	private long[] getSelectedIds()
	{
		// Rows map to ids through personList, so the result is correct only while personList holds
		// the data shown in the list.
		int[] rows = list.getSelectedIndices();
		long[] ids = new long[rows.length];
		for(int i = 0; i < rows.length; ++i)
			ids[i] = personList.get(rows[i]).getId();
		return ids;
	}
	
	/**
	 * Generates the person administration panel.
	 * 
	 * @return The person administration panel.
	 */
	public JPanel getPanel()
	{
		// Every call lays out the same component instances. Swing moves a component to its newest
		// parent, so only the last panel returned holds them.
		CellConstraints cc = new CellConstraints();
		
		JScrollPane listPane = new JScrollPane(list);
		listPane.setPreferredSize(new Dimension(220, 300));
		
		ButtonStackBuilder buttonStack = new ButtonStackBuilder();
		buttonStack.addButton(button[0]);
		buttonStack.addRelatedGap();
		buttonStack.addButton(button[1]);
		buttonStack.addUnrelatedGap();
		buttonStack.addButton(new JSeparator());
		buttonStack.addRelatedGap();
		buttonStack.addButton(button[2]);
		buttonStack.addRelatedGap();
		buttonStack.addButton(button[3]);
		buttonStack.addUnrelatedGap();
		buttonStack.addButton(button[4]);
		
		PanelBuilder lBuilder = new PanelBuilder(new FormLayout("pref, 3dlu, pref", "fill:pref:grow"));
		lBuilder.add(listPane, cc.xy(1, 1));
		lBuilder.add(buttonStack.getPanel(), cc.xy(3, 1, "center, top"));
		JPanel listPanel = lBuilder.getPanel();
		listPanel.setBorder(createBorder("Personen"));
		
		PanelBuilder fBuilder = new PanelBuilder(new FormLayout(
			"right:pref, 3dlu, fill:pref",
			"pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, " +
			"3dlu, pref, 7dlu, pref"));
		String[] label = { "Vorname", "Nachname", "Geburtsdatum", "Geschlecht", "Straße", "Hausnummer",
			"Postleitzahl", "Ort", "Test-ID", "Anmerkung" };
		for(int i = 0; i < label.length; ++i)
			fBuilder.addLabel(label[i], cc.xy(1, 2 * i + 1));
		fBuilder.add(textField[0], cc.xy(3, 1));
		fBuilder.add(textField[1], cc.xy(3, 3));
		fBuilder.add(birthday, cc.xy(3, 5));
		fBuilder.add(sex, cc.xy(3, 7));
		for(int i = 2; i < 7; ++i)
			fBuilder.add(textField[i], cc.xy(3, 2 * i + 5));
		fBuilder.add(new JScrollPane(comment), cc.xy(3, 19));
		fBuilder.add(button[5], cc.xy(3, 21, "right, center"));
		JPanel formPanel = fBuilder.getPanel();
		formPanel.setBorder(createBorder("Personendaten"));
		
		PanelBuilder builder = new PanelBuilder(new FormLayout(
			"pref, 6dlu, pref, 6dlu, pref", "top:pref"));
		builder.add(listPanel, cc.xy(1, 1));
		builder.add(formPanel, cc.xy(3, 1));
		builder.add(sessionPanel, cc.xy(5, 1));
		builder.setDefaultDialogBorder();
		return builder.getPanel();
	}
	
	private TitledBorder createBorder(String title)
	{
		return BorderFactory.createTitledBorder(
			BorderFactory.createTitledBorder(""), title,
			TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
			new Font("Dialog", Font.BOLD, 14));
	}
}
