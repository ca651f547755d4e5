/*
 * Builds the data entry screen for one person's test session: a tabbed form with raw scores,
 * anamnestic questions, behavioral observations and other observations, plus a row of four
 * buttons. One constructor starts an empty session, with `sessionid` at -1 and tabs 1 to 3
 * disabled. The other loads a stored session from the database and fills every sub-form from it.
 * `storeData` gathers all four sub-forms into one `TestSession` and inserts or updates it. The
 * buttons then save, reset, show the protocol or return to person administration through the
 * callback.
 */
package de.valmevel.kabc2.gui.dataentry;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.interfaces.MainCallback;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Panel for completing and altering the results of a test.
 * 
 */
public class DataEntryPanel extends JPanel {

	private static final long serialVersionUID = 4189867325047557442L;

	/**
	 * Tab indices are fixed by the order in `init`: 0 raw scores, 1 anamnestic questions, 2
	 * behavioral observations, 3 other observations. The `setEnabledAt` and `setComponentAt` calls
	 * below depend on this order.
	 */
	private final JTabbedPane tabbedPane = new JTabbedPane();

	private final SubtestData subtestData;

	private BehavioralObservation behavioralObservation;

	private final AnamnesticQuestions anamnesticQuestions = new AnamnesticQuestions();

	private final OtherQuestions otherQuestions = new OtherQuestions();

	/**
	 * Holds an empty placeholder for a new session until `updatePanels` swaps in the real
	 * observation panel.
	 */
	private JPanel behavioralPanel = new JPanel();

	/**
	 * Each label's position must match the `actionListener` index that gives the button its
	 * behavior.
	 */
	private static final String[] BUTTON_LABELS = { "Personenverwaltung",
			"Zurücksetzen", "Speichern", "Protokoll" };

	private final JButton[] button = new JButton[BUTTON_LABELS.length];

	/**
	 * -1 means the session is not in the database yet; `storeData` replaces it with the id
	 * returned by the first insert.
	 */
	private long sessionid = -1;

	MainCallback callback;

	private long personid = -1;

	/**
	 * Creates a new DataEntryPanel.
	 */
	public DataEntryPanel(MainCallback callback, long personid, int[] birth) {
		this.personid = personid;
		this.callback = callback;
		// Must run before `init`, which places the `button` entries; they would still be null
		// otherwise.
		initButtonPanel();
		behavioralObservation = new BehavioralObservation();
		// `SubtestData` is handed this panel as well as the person's id and birth data.
		subtestData = new SubtestData(personid, birth, this);
		init();
	}

	/**
	 * Creates a new DataEntryPanel containing the stored test session with the
	 * id sessionid.
	 */
	public DataEntryPanel(MainCallback callback, long personid,
			long sessionid, int[] birth) {
		this.personid = personid;
		this.callback = callback;
		this.sessionid = sessionid;
		initButtonPanel();
		// The stored session is fetched first so that every sub-form can be filled from it before
		// `init` adds their panels.
		TestSession session = DatabaseConnector.getInstance().getTestSession(
				sessionid);
		behavioralObservation = new BehavioralObservation();
		subtestData = new SubtestData(session, birth, this);
		anamnesticQuestions.setData(session);
		otherQuestions.setData(session);
		behavioralObservation.setData(session);
		init();
		tabbedPane.setEnabledAt(1, true);
		tabbedPane.setEnabledAt(2, true);
		tabbedPane.setEnabledAt(3, true);
	}

	private void init() {
		this.setName("dataentry");
		tabbedPane.addTab("Rohwerte", subtestData.getPanel());
		tabbedPane.addTab("Anamnestische Fragen", anamnesticQuestions.getPanel());
		// This is true only when the second constructor set a stored session id.
		if (sessionid > -1) {
			// For a stored session, the observation panel is built from data already set by
			// `setData`, so it replaces the placeholder at once.
			behavioralPanel = behavioralObservation.getPanel();
			tabbedPane.addTab("Verhaltensbeobachtungen", behavioralPanel);
			tabbedPane.addTab("Weitere Beobachtungen", otherQuestions.getPanel());
			tabbedPane.setEnabledAt(2, true);
			tabbedPane.setEnabledAt(1, true);
			tabbedPane.setEnabledAt(3, true);
		}
		else {
			tabbedPane.addTab("Verhaltensbeobachtungen", behavioralPanel);
			tabbedPane.addTab("Weitere Beobachtungen", otherQuestions.getPanel());
			// Deaktiviere Tabs für Auswertung, solange Rohdaten
			// nicht eingegeben wurden
			tabbedPane.setEnabledAt(2, false);
			tabbedPane.setEnabledAt(1, false);
			tabbedPane.setEnabledAt(3, false);
		}
		FormLayout layout = new FormLayout(
				"center:pref:grow",
				"pref:grow, 7dlu, center:pref, 8dlu");

		CellConstraints cc = new CellConstraints();
		this.setLayout(layout);
		this.add(tabbedPane, cc.xy(1, 1, "fill, fill"));
		FormLayout l = new FormLayout("pref, 3dlu, pref, 3dlu, pref, 3dlu, pref", "pref");
		// Grouping the four button columns gives all buttons the same width.
		l.setColumnGroups(new int[][] {{1,3,5,7}});
		PanelBuilder pb = new PanelBuilder(l);
		pb.add(button[0], cc.xy(1,1));
		pb.add(button[1],cc.xy(3,1));
		pb.add(button[2],cc.xy(5,1));
		pb.add(button[3],cc.xy(7,1));
		this.add(pb.getPanel(), cc.xy(1, 3));
	}

	private void initButtonPanel() {
		ActionListener[] actionListener = new ActionListener[BUTTON_LABELS.length];
		actionListener[0] = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Closing the dialog returns neither YES nor NO, so no branch runs and the user
				// stays on this panel.
				int r = JOptionPane.showConfirmDialog(tabbedPane,
						"Sollen die Eingaben gespeichert werden?", "Speichern?",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				// Speichere und kehre zur Personenverwaltung zurück
				if (r == JOptionPane.YES_OPTION) {
					TestSession session = storeData();
					// Null comes only from `subtestData.getData()`, so the raw-score tab is
					// selected for correction.
					if(session == null) {
						JOptionPane.showMessageDialog(tabbedPane, "Bitte überprüfen Sie die Eingaben.", "Fehler", JOptionPane.ERROR_MESSAGE);
						tabbedPane.setSelectedIndex(0);
						return;
					}
					callback.administratePerson(personid);
				} else if(r == JOptionPane.NO_OPTION) {
					// NO leaves without storing, so any unsaved input is dropped.
					callback.administratePerson(personid);
				}
				
			}
		};
		actionListener[1] = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				subtestData.reset();
				anamnesticQuestions.reset();
				otherQuestions.reset();
				behavioralObservation.resetData();
				// The new placeholder is not put into tab 2 here; `updatePanels` later replaces
				// the tab content.
				behavioralPanel = new JPanel();
				tabbedPane.setSelectedIndex(0);
				tabbedPane.setEnabledAt(1, false);
				tabbedPane.setEnabledAt(2, false);
				tabbedPane.setEnabledAt(3, false);
				revalidate();
			}
		};
		actionListener[3] = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TestSession session = storeData();
				// After `storeData`, a negative `sessionid` means the first insert failed. For
				// example, insert returns -1, `storeData` shows its own failure dialog, and this
				// dialog follows it.
				if(sessionid < 0 || session  == null) {
					JOptionPane.showMessageDialog(tabbedPane, "Bitte überprüfen Sie die Eingaben.", "Fehler", JOptionPane.ERROR_MESSAGE);
				} else if (sessionid > -1) {
					callback.displayProtocol(sessionid);
				}
			}
		};
		actionListener[2] = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TestSession session = storeData();
				if(sessionid < 0 || session == null) {
					JOptionPane.showMessageDialog(tabbedPane, "Bitte überprüfen Sie die Eingaben.", "Fehler", JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(tabbedPane, "Die Daten wurden gespeichert.", "Speichern", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		};
		
		for (int i = 0; i < button.length; i++) {
			button[i] = new JButton(BUTTON_LABELS[i]);
			button[i].addActionListener(actionListener[i]);
		}
	}

	/**
	 * Stores the data entered to a TestSession and saves it in the database.
	 */
	private TestSession storeData() {
		TestSession session = null;
		// A null result means the raw scores could not be turned into a session, so nothing is
		// written to the database.
		session = subtestData.getData();
		if (session == null)
			return session;
		session.setPersonID(personid);
		session.setBehavioralObservation(behavioralObservation.getData());
		anamnesticQuestions.getData(session);
		otherQuestions.getData(session);
		String log = "";
		// Noch keine Testsession gespeichert
		if (sessionid == -1) {
			// Keeping the returned id makes later saves take the update branch instead of
			// inserting the session again.
			sessionid = DatabaseConnector.getInstance().insertTestSession(
					personid, session);
			if (sessionid == -1) {
				log = "Die Testergebnisse konnten nicht in der Datenbank abgelegt werden.";
			}
		}
		// Existierende Testsession wurde geändert
		else {
			session.setTestSessionID(sessionid);
			// The update reports failure as a non-empty message; an empty string means success.
			log = DatabaseConnector.getInstance().updateTestSession(session);
		}
		// Bei Fehlern, gebe Meldung aus
		if (log.length() > 0) {
			JOptionPane
					.showMessageDialog(
							tabbedPane,
							"Beim Speichern der Daten ist ein Fehler aufgetreten.\n\nFehlermeldung:\n"
									+ log, "Speichern fehlgeschlagen",
							JOptionPane.INFORMATION_MESSAGE);
		}
		// The session is returned even when the database write failed, so callers check
		// `sessionid` as well.
		return session;
	}

	/**
	 * Enables or disables the buttons "Speichern" and "Protokoll".
	 */
	public void activateButtons(boolean active) {
		// Only "Speichern" and "Protokoll" are switched; passing false leaves the tabs as they
		// are.
		button[2].setEnabled(active);
		button[3].setEnabled(active);
		// Gebe die Tabs für Beobachtungen frei
		try {
			if (active) {
				tabbedPane.setEnabledAt(2, true);
				tabbedPane.setEnabledAt(3, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the behavioral observation panel for the given age.
	 */
	public void updatePanels(int age) {
		// A fresh observation object replaces the old one, so behavioral data entered earlier is
		// discarded. `setAge` is called before `getPanel` builds the panel.
		behavioralObservation = new BehavioralObservation();
		behavioralObservation.setAge(age);
		behavioralPanel.setVisible(false);
		behavioralPanel = behavioralObservation.getPanel();
		behavioralPanel.revalidate();
		behavioralPanel.setVisible(true);
		// Swaps the content of the behavioral tab, index 2, in place, without changing the tab
		// order.
		tabbedPane.setComponentAt(2, behavioralPanel);
		tabbedPane.setEnabledAt(1, true);
		tabbedPane.setEnabledAt(2, true);
		tabbedPane.setEnabledAt(3, true);
	}
}
