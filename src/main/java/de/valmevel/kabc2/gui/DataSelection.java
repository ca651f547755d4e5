/*
 * Lets the user pick a person and then one of that person's test sessions in a modal dialog, and
 * passes the chosen session ID to the MainCallback. getInstance builds a fresh selection, loading
 * the person labels once, and must run before display, which reads the static instance. Choosing a
 * person reloads the session box and the sessions list together, so box entry k always matches
 * list element k-1.
 */
package de.valmevel.kabc2.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.PersonLabel;
import de.valmevel.kabc2.data.SessionLabel;
import de.valmevel.kabc2.interfaces.MainCallback;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

/**
 * "Protokoll direkt anwählen": Auswahl einer Person und einer ihrer Testsitzungen, deren
 * Protokoll dann angezeigt wird.
 */
@SuppressWarnings({"unchecked"})
public class DataSelection
{
	private static DataSelection instance = null;
	
	private final MainCallback callback;
	// Loaded once while the object is built, so persons added later appear only after getInstance
	// is called again.
	private final ArrayList<PersonLabel> persons = DatabaseConnector.getInstance().getPersonLabels();
	private ArrayList<SessionLabel> sessions = new ArrayList<SessionLabel>();
	// Eintrag 0 ist "---", Eintrag k gehört zu persons bzw. sessions an Position k-1.
	private final JComboBox personBox = new JComboBox(new String[] { "---" });
	private final JComboBox sessionBox = new JComboBox(new String[] { "---" });
	
	private DataSelection(MainCallback callback)
	{
		this.callback = callback;
		
		for (int i=0; i<persons.size(); i++)
		{
			personBox.addItem(persons.get(i).getLabel() + " (geboren am " + persons.get(i).getBirthday() + ")");
		}
		personBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				sessionBox.removeAllItems();
				sessionBox.addItem("---");
				// Resetting the list here means that choosing "---" does not leave the previous
				// person's sessions behind the box entries.
				sessions = new ArrayList<SessionLabel>();
				if (personBox.getSelectedIndex() > 0)
				{
					// Person entry k maps to persons.get(k - 1); e.g. the second person in the box
					// (index 2) is persons.get(1).
					sessions = DatabaseConnector.getInstance().getTestSessionLabels(persons.get(personBox.getSelectedIndex()-1).getId());
				}
				for (int i=0; i<sessions.size(); i++)
				{
					sessionBox.addItem(sessions.get(i).getLabel());
				}
			}
		});
	}
	
	/**
	 * Erzeugt die Auswahl mit den aktuellen Personen der Datenbank.
	 */
	public static DataSelection getInstance(MainCallback callback)
	{
		// Each call replaces the shared instance that display uses.
		instance = new DataSelection(callback);
		return instance;
	}
	
	/**
	 * Zeigt die Auswahl als modalen Dialog. Mit OK und einer gewählten Testsitzung wird deren
	 * Protokoll angezeigt, sonst nichts.
	 */
	public static void display()
	{
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(new FormLayout("right:pref, 3dlu, pref", "pref, 3dlu, pref"));
		builder.addLabel("Person", cc.xy(1, 1));
		builder.add(instance.personBox, cc.xy(3, 1));
		builder.addLabel("Testsitzung", cc.xy(1, 3));
		builder.add(instance.sessionBox, cc.xy(3, 3));
		
		String[] options = new String[] { "OK", "Abbrechen" };
		// Returns the index of the chosen option, so 0 means "OK". Closing the window gives
		// JOptionPane.CLOSED_OPTION (-1), which is treated like Abbrechen.
		int r = JOptionPane.showOptionDialog(instance.callback.getFrame(), builder.getPanel(), 
				"Protokoll direkt anwählen", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, 
				null, options, options[0]);
		
		if (r == 0 && instance.sessionBox.getSelectedIndex() > 0)
		{
			// Session entry k maps to sessions.get(k - 1), from the list filled for the person
			// currently chosen.
			instance.callback.displayProtocol(instance.sessions.get(instance.sessionBox.getSelectedIndex()-1).getSessionID());
		}
	}
}
