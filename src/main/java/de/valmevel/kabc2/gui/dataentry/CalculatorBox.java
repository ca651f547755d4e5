/*
 * Shows one shared borderless popup window at the mouse pointer, holding one of three small entry
 * panels chosen by subtest index, and hides it again when it loses focus or is deactivated.
 * Callers first call one of the getInstance overloads, which builds a fresh panel into the static
 * box, and then call display. The last-task and complex-task panels write their result into the
 * caller's text field when Ok is pressed. The additional-points panel passes its checkbox state
 * and text to SubtestData instead.
 */
package de.valmevel.kabc2.gui.dataentry;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.tools.gui.documents.IntegerDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This box contain the calculator panel and several methods,
 * that helps to calculate some more complicated points.
 */
public class CalculatorBox extends JFrame {
	private static final long serialVersionUID = 8967622380677417427L;
	/**
	 * Subtest indexes that get the last-task panel, which subtracts errors from the last task
	 * reached.
	 */
	private static final List<Integer> lastTaskList;
	/**
	 * Subtest indexes whose raw score is looked up in a ComplexTask table; ComplexTask loads a
	 * table only for these same four indexes.
	 */
	private static List<Integer> complexTaskList;
	/**
	 * Per-index threshold for the last task reached, and below it the setup counts as faulty;
	 * indexes not set here stay 0.
	 */
	private static final int[] lastTaskMax;
	/**
	 * Per-index error count that, together with lastTaskMax, marks a faulty setup; indexes not set
	 * here stay 0.
	 */
	private static final int[] lastTaskStop;
	/**
	 * Subtest indexes served by the additional-points overload of getInstance.
	 */
	private static List<Integer> additionalPointsList;
	private static final Color BACKGROUND = new Color(255, 255, 235);
	
	/**
	 * Content pane built by the latest getInstance call; each call replaces it.
	 */
	private static JPanel panel;
	/**
	 * Single window shared by every caller, created lazily on the first getInstance.
	 */
	private static CalculatorBox box = null;
	
	static {
		lastTaskList = Arrays.asList(1, 2, 4, 5, 8, 9, 15, 17);
		complexTaskList = Arrays.asList(0, 7, 10, 16);
		lastTaskMax = new int[TestLabel.SUBTESTS.length];
		lastTaskStop = new int[TestLabel.SUBTESTS.length];
		lastTaskMax[1] = 28;
		lastTaskMax[2] = 21;
		lastTaskMax[4] = 21;
		lastTaskMax[5] = 37;
		lastTaskMax[8] = 39;
		lastTaskMax[9] = 90;
		lastTaskMax[15] = 23;
		lastTaskMax[17] = 51;
		
		lastTaskStop[1] = 4;
		lastTaskStop[2] = 4;
		lastTaskStop[4] = 3;
		lastTaskStop[5] = 4;
		lastTaskStop[8] = 4;
		lastTaskStop[9] = 5;
		lastTaskStop[15] = 3;
		lastTaskStop[17] = 4;
		
		additionalPointsList = Arrays.asList(3, 11, 14);
	}
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private CalculatorBox(){}
	
	/**
	 * Adds the window listener and removes the decoration only when the box is first created, so
	 * neither is repeated. Each call builds a new panel for the given field and index and installs
	 * it as the content pane.
	 */
	public static CalculatorBox getInstance(JTextField field, int index){
		if(box==null){
			box = new CalculatorBox();
			box.addWindowListener(new WindowAdapter(){
				public void windowClosed(WindowEvent e){
					box.processWindowEvent(e);
				}
			});
			// Must happen before the frame is first packed or shown, which is why it sits in the
			// creation branch.
			box.setUndecorated(true);
		}
		if(lastTaskList.contains(index)){
			panel = box.getLastTaskPanel(field, index);
		} else if(complexTaskList.contains(index)){
			panel = box.getComplexTaskPanel(field, index);
		}
		panel.setBorder(BorderFactory.createEtchedBorder());
		box.setContentPane(panel);
		
		return box;
	}
	
	/**
	 * Same lazy creation as the other overload, but it only builds the additional-points panel,
	 * whose Ok writes into data rather than into a text field.
	 */
	public static CalculatorBox getInstance(int index, SubtestData data, boolean additionalPoint, String fieldText){
		if(box==null){
			box = new CalculatorBox();
			box.addWindowListener(new WindowAdapter(){
				public void windowClosed(WindowEvent e){
					box.processWindowEvent(e);
				}
			});
			box.setUndecorated(true);
		}
		if(additionalPointsList.contains(index)){
			panel = box.getAdditionalTaskPanel(index, data, additionalPoint, fieldText);
		}
		panel.setBorder(BorderFactory.createEtchedBorder());
		box.setContentPane(panel);
		
		return box;
	}
	
	/**
	 * Puts the window's top-left corner at the mouse pointer, then packs it so its size fits the
	 * panel that getInstance just installed.
	 */
	public void display() {
		PointerInfo pInfo = MouseInfo.getPointerInfo();
		box.setLocation(pInfo.getLocation().x, pInfo.getLocation().y);
		box.pack();
		box.setVisible(true);
	}
	
	/**
	 * With index 1 (max 28, stop 4), last 20 and error 3 shows the red remark and a blank result.
	 * Last 28 and error 3 gives 25, and last 20 and error 4 gives 16.
	 */
	private JPanel getLastTaskPanel(final JTextField field, final int index){
		final JTextField lastField = new JTextField(3);
		final JTextField errorField = new JTextField(3);
		final JTextField resultField = new JTextField(3);
		final JLabel remarkField = new JLabel();
		// Both inputs take at most three characters; the third argument comes from
		// TestLabel.getItemNumber for this subtest.
		IntegerDocument lastDoc = new IntegerDocument(lastField, 3, TestLabel.getItemNumber(index));
		IntegerDocument errorDoc = new IntegerDocument(errorField, 3, TestLabel.getItemNumber(index));
		
		// One listener serves both documents, so editing either field recalculates the result.
		DocumentListener docListener = new DocumentListener(){
			@Override
			public void changedUpdate(DocumentEvent event) {
				this.calc();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				this.calc();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				this.calc();
			}
			
			private void calc(){
				// Clears any earlier remark first, so it disappears as soon as the inputs no
				// longer trigger it.
				remarkField.setText("");
				try{
					int last = Integer.parseInt(lastField.getText());
					int error = Integer.parseInt(errorField.getText());
					// The remark needs both conditions, so a low last task with enough errors
					// still produces a result.
					if(last<lastTaskMax[index]&&error<lastTaskStop[index]){
						remarkField.setText("Fehler bei Testdurchführung!");
						resultField.setText("");
					} else {
						int result = last-error;
						// A negative difference leaves the result empty instead of showing a
						// negative score.
						if(result<0){
							resultField.setText("");
						} else {
							resultField.setText(result+"");
						}
					}
				} catch(NumberFormatException e){
					resultField.setText("");
				}
			}
		};
		lastDoc.addDocumentListener(docListener);
		errorDoc.addDocumentListener(docListener);
		lastField.setDocument(lastDoc);
		errorField.setDocument(errorDoc);
		// Disabled so that only calc fills the result.
		resultField.setEnabled(false);
		
		remarkField.setForeground(Color.RED);
		
		JButton ok = new JButton("Ok");
		ok.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// An empty result also clears the caller's field, so Ok never leaves an old value
				// behind.
				if(resultField.getText().length()==0){
					field.setText("");
				} else {
					field.setText(resultField.getText());
				}
				box.setVisible(false);
			}
		});
		
		// Columns are margin, right-aligned label, gap, left-aligned component and margin; the
		// rows are four component rows separated by gaps.
		PanelBuilder pBuilder = new PanelBuilder(new FormLayout("8dlu, right:p, 3dlu, left:p, 8dlu", "8dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 8dlu"));
		CellConstraints cc = new CellConstraints();
		pBuilder.addLabel("letzte durchgeführte Aufgabe", cc.xy(2, 2));
		pBuilder.add(lastField, cc.xy(4, 2));
		pBuilder.addLabel("Fehler", cc.xy(2, 4));
		pBuilder.add(errorField, cc.xy(4, 4));
		pBuilder.addLabel("Ergebnis", cc.xy(2, 6));
		pBuilder.add(resultField, cc.xy(4, 6));
		pBuilder.add(remarkField, cc.xy(2, 8, "left, center"));
		pBuilder.add(ok, cc.xy(4, 8, "right, center"));
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(pBuilder.getPanel(), BorderLayout.CENTER);
		panel.setAlignmentX(0.5f);
		panel.setAlignmentY(0.5f);
		// Hides the popup when the panel loses focus.
		panel.addFocusListener(new FocusListener(){
			@Override
			public void focusGained(FocusEvent e) {}
			@Override
			public void focusLost(FocusEvent e) {
				box.setVisible(false);
			}
		});
		panel.setBackground(BACKGROUND);
		
		return panel;
	}
	
	/**
	 * Both combo boxes have a blank first entry, so every table index is the combo index minus
	 * one. Choosing item combo index 2 loads ct.getValues(1). Then points combo index 3 yields
	 * ct.getPoints(1, 2).
	 */
	private JPanel getComplexTaskPanel(final JTextField field, final int index){
		final ComplexTask ct = new ComplexTask(index);
		final JComboBox<String> itemBox = new JComboBox<>(ct.getHeader());
		final JComboBox<Integer> pointsBox = new JComboBox<>();
		pointsBox.setEnabled(false);
		final JTextField resultField = new JTextField(3);
		resultField.setEnabled(false);
		
		itemBox.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent itemEvent) {
				// Entry 0 is the "---" placeholder, so the item index is one less than the combo
				// index. A result belongs to the item it was computed for.
				resultField.setText("");
				if(itemBox.getSelectedIndex()!=0){
					pointsBox.setEnabled(true);
					// Clearing the list also fires the points listener, which finds index 0 or
					// below and leaves the result empty.
					pointsBox.removeAllItems();
					int[] points = ct.getValues(itemBox.getSelectedIndex()-1);
					// Leading null entry keeps points index 0 as "nothing chosen", matching the
					// offset used in getPoints.
					pointsBox.addItem(null);
					for(int i=0; i<points.length; i++){
						pointsBox.addItem(points[i]);
					}
				} else {
					pointsBox.setEnabled(false);
					pointsBox.removeAllItems();
				}
			}
		});
		
		pointsBox.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent itemEvent) {
				// Ignores points events while the item box shows its "---" entry.
				if(itemBox.getSelectedIndex()==0) return;
				try {
					if(pointsBox.getSelectedIndex()<=0) { resultField.setText(""); return; }
					int points = ct.getPoints(itemBox.getSelectedIndex()-1, pointsBox.getSelectedIndex()-1);
					// A missing table entry clears the result.
					if(points==-1) resultField.setText("");
					else resultField.setText(points+"");
						
				} catch (Exception e) {
					resultField.setText("");
					e.printStackTrace();
				}
			}
		});
		
		JButton ok = new JButton("Ok");
		ok.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(resultField.getText().length()==0){
					field.setText("");
				} else {
					field.setText(resultField.getText());
				}
				box.setVisible(false);
			}
		});
		
		PanelBuilder pBuilder = new PanelBuilder(new FormLayout("8dlu, right:p, 3dlu, left:p, 8dlu", "8dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 8dlu"));
		CellConstraints cc = new CellConstraints();
		pBuilder.addLabel("letzte durchgeführte Aufgabe", cc.xy(2, 2));
		pBuilder.add(itemBox, cc.xy(4, 2));
		pBuilder.addLabel("erworbene Punkte am Stopp-Punkt", cc.xy(2, 4));
		pBuilder.add(pointsBox, cc.xy(4, 4));
		pBuilder.addLabel("Rohwert", cc.xy(2, 6));
		pBuilder.add(resultField, cc.xy(4, 6));
		pBuilder.add(ok, cc.xy(4, 8, "right, center"));
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(pBuilder.getPanel(), BorderLayout.CENTER);
		panel.setAlignmentX(0.5f);
		panel.setAlignmentY(0.5f);
		panel.addFocusListener(new FocusListener(){
			@Override
			public void focusGained(FocusEvent e) {}
			@Override
			public void focusLost(FocusEvent e) {
				box.setVisible(false);
			}
		});
		panel.setBackground(BACKGROUND);
		
		return panel;
	}
	
	/**
	 * The checkbox switches the result field between two documents, whose limits come from
	 * TestLabel.getRange with 3 or with 7 for this index. The initial state and text come from the
	 * caller.
	 */
	private JPanel getAdditionalTaskPanel(final int index, final SubtestData data, boolean additionalPoint, String fieldText){

		final JTextField resultField = new JTextField(3);
		if(additionalPoint){
			resultField.setDocument(new IntegerDocument(resultField, 3, TestLabel.getRange(3, index)));
		} else {
			resultField.setDocument(new IntegerDocument(resultField, 3, TestLabel.getRange(7, index)));
		}
		resultField.setText(fieldText);
		
		final JCheckBox check = new JCheckBox();
		check.setSelected(additionalPoint);
		check.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Reads the text before swapping documents, because the new document starts empty;
				// it is then typed back in under the new limits.
				String text = resultField.getText();
				if(check.isSelected()){
					resultField.setDocument(new IntegerDocument(resultField, 3, TestLabel.getRange(3, index)));
				} else {
					resultField.setDocument(new IntegerDocument(resultField, 3, TestLabel.getRange(7, index)));
				}
				resultField.setText(text);
			}
		});
		
		JButton ok = new JButton("Ok");
		ok.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Passes the checkbox state and the raw text, possibly empty, to the subtest data.
				data.setAdditionalPoint(index, check.isSelected(), resultField.getText());
				box.setVisible(false);
			}
		});
		
		// Only three component rows here, one fewer than in the other panels.
		PanelBuilder pBuilder = new PanelBuilder(new FormLayout("8dlu, right:p, 3dlu, left:p, 8dlu", "8dlu, p, 3dlu, p, 3dlu, p, 8dlu"));
		CellConstraints cc = new CellConstraints();
		pBuilder.addLabel("ohne Zeitwert", cc.xy(2, 2));
		pBuilder.add(check, cc.xy(4, 2));
		pBuilder.addLabel("Rohwert", cc.xy(2, 4));
		pBuilder.add(resultField, cc.xy(4, 4));
		pBuilder.add(ok, cc.xy(4, 6, "right, center"));
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(pBuilder.getPanel(), BorderLayout.CENTER);
		panel.setAlignmentX(0.5f);
		panel.setAlignmentY(0.5f);
		panel.addFocusListener(new FocusListener(){
			@Override
			public void focusGained(FocusEvent e) {}
			@Override
			public void focusLost(FocusEvent e) {
				box.setVisible(false);
			}
		});
		panel.setBackground(BACKGROUND);
		
		return panel;
	}
	
	/**
	 * Runs the normal dispatch first so that registered listeners still see the event. It then
	 * hides the box on closing, closed, deactivation or iconification, so clicking outside
	 * dismisses the popup.
	 */
	protected void processWindowEvent(WindowEvent e){
		super.processWindowEvent(e);
		if(e.getID()==WindowEvent.WINDOW_CLOSED ||
				e.getID()==WindowEvent.WINDOW_CLOSING ||
				e.getID()==WindowEvent.WINDOW_DEACTIVATED ||
				e.getID()==WindowEvent.WINDOW_ICONIFIED){
			box.setVisible(false);
		}
	}
}
