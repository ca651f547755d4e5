package de.valmevel.kabc2.gui.dataentry;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.tools.gui.documents.StyledStringDocument;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Panel containing further questions which can be used to verify the test session. Panel furthermore includes a checkbox about
 * if help (e.g. for the practice items) was necessary.
 *
 */
public class OtherQuestions {

	/**textpane[0] for other observations, textpane[1] for the reaction of the testperson towards help and textpane[2] for consideration concerning the validity*/
	private final JTextPane[] textpane = new JTextPane[3];
	
	/**Checkbox indicating if help was necessary for certain items*/
	private final JCheckBox box = new JCheckBox();
	
	public OtherQuestions() {
		initComponents();
	}
	
	private void initComponents() {
		// Length values for each pane's document, indexed like textpane.
		int[] length = {500, 300, 500};
		for(int i = 0; i < textpane.length; i++) {
			textpane[i] = new JTextPane();
			textpane[i].setDocument(new StyledStringDocument(textpane[i], length[i]));
			textpane[i].setPreferredSize(new Dimension(600, 60));
			// Null makes the pane inherit forward traversal keys from its ancestors instead of
			// using JTextPane's own set.
			textpane[i].setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		}
	}
	
	/**
	 * Sets the data in the panel.
	 */
	public void setData(TestSession session) {
		// Comment slots 7, 8 and 9 belong to textpane 0, 1 and 2. getData must use the same
		// mapping.
		textpane[0].setText(session.getComment(7));
		textpane[1].setText(session.getComment(8));
		textpane[2].setText(session.getComment(9));
		box.setSelected(session.isHelpNecessary());
	}
	
	/**
	 * Writes the input in the panel into the given TestSession object.
	 */
	public void getData(TestSession session) {
		session.setComment(textpane[0].getText(), 7);
		session.setComment(textpane[1].getText(), 8);
		session.setComment(textpane[2].getText(), 9);
		session.setHelpNecessary(box.isSelected());
	}
	
	/**
	 * Restores default settings in panel.
	 */
	public void reset() {
		textpane[0].setText("");
		textpane[1].setText("");
		textpane[2].setText("");
		box.setSelected(false);
	}
	
	/**
	 * Returns the observation panel.
	 */
	public JPanel getPanel() {
		// This builds a new panel on every call but reuses the same text panes and checkbox.
		// Adding them again moves them out of any panel built earlier.
		JLabel title = new JLabel("Weitere Beobachtungen");
		title.setFont(new Font("Dialog", Font.BOLD, 28));
		
		JPanel editor = new JPanel();
		PanelBuilder pb = new PanelBuilder(new FormLayout("3dlu:grow, pref, 2dlu, pref:grow, 3dlu:grow", 
				"3dlu, pref, 15dlu, pref, 2dlu, pref, 15dlu, pref, 15dlu, pref, 2dlu, pref, 15dlu, pref, 2dlu, pref, 5dlu"), editor);
		pb.add(title, CC.xyw(2, 2, 3, "center, center") );
		
		JLabel l1 = new JLabel("Andere Beobachtungen");
		l1.setFont(new Font("Dialog", Font.BOLD, 12));
		pb.add(l1, CC.xyw(2, 4, 3));
		pb.add(new JScrollPane(textpane[0]), CC.xyw(2, 6, 3, "fill, fill"));
		
		JLabel l2 = new JLabel("Bei der Aufgabeneinführung war häufig Hilfestellung (Lernaufgaben) erforderlich:");
		l2.setFont(new Font("Dialog", Font.BOLD, 12));
		pb.add(l2, CC.xy(2, 8));
		// The checkbox has no text of its own. Label l2 in column 2 of the same row describes it.
		pb.add(box, CC.xy(4, 8, "left, center"));

		JLabel l3 = new JLabel("Reaktion der Testperson auf Hilfestellung?");
		l3.setFont(new Font("Dialog", Font.BOLD, 12));
		pb.add(l3, CC.xyw(2, 10, 3));
		pb.add(new JScrollPane(textpane[1]), CC.xyw(2, 12, 3));
		
		JLabel l4 = new JLabel("Überlegungen, die die Validität des Testergebnisses infrage stellen könnten?");
		l4.setFont(new Font("Dialog", Font.BOLD, 12));
		pb.add(l4, CC.xyw(2, 14, 3));
		pb.add(new JScrollPane(textpane[2]), CC.xyw(2, 16, 3, "fill, fill"));
		
		editor.setBackground(TestLabel.BACKGROUND);
		editor.setOpaque(true);
		return editor;
	}
}
