package de.valmevel.kabc2.gui.dataentry;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class BehavioralObservation {

  
  private final String[] HEADER = { "<html><center><b>kann Aufmerksam-<br>keit nicht aufrecht<br>erhalten",
  "<html><center><b>impulsive<br>falsche Reaktionen/<br>Antworten", 
  "<html><center><b>perseveriert", 
  "<html><center><b>unfähig, trotz<br>Unsicherheit<br>zu antworten",
  "<html><center><b>reagiert<br>besorgt auf<br>Zeitgrenzen", 
  "<html><center><b>arbeitet<br>beharrlich/<br>unbeirrt", 
  "<html><center><b>probiert<br>verschiedene<br>Möglichkeiten",
  "<html><center><b>ungewöhnlich<br>konzentriert/<br>fokussiert", 
  "<html><center><b>verbalisiert<br>Strategien,<br>Ideen etc." };

  private final JCheckBox[][] check = new JCheckBox[TestLabel.SUBTESTS.length][HEADER.length];
  private final JTextField[] sumField = { 
      new JTextField(2), 
      new JTextField(2), 
      new JTextField(2), 
      new JTextField(2), 
      new JTextField(2), 
      new JTextField(2),
      new JTextField(2),
      new JTextField(2),
      new JTextField(2)};
  // rows: subtests, columns: observation categories (see HEADER); false hides the checkbox
  public static final boolean[][] ACTIVATION = {
      {true,true,false,true,false,false,false,true,true},
      {true,true,false,true,false,true,false,false,false},
      {true,true,false,true,false,false,false,true,false},
      {true,true,false,true,true,true,true,true,true},
      {true,false,false,false,false,false,false,true,false},
      {true,true,true,true,false,true,false,true,true},
      {true,true,false,false,true,false,true,true,false},
      {true,true,false,true,false,false,false,true,false},
      {false,false,false,true,false,true,false,false,true},
      {true,true,false,true,false,false,false,true,false},
      {true,true,true,true,false,false,false,true,false},
      {true,false,false,false,true,true,true,true,false},
      {true,true,false,true,true,true,false,true,true},
      {true,true,false,false,false,false,false,true,true},
      {true,true,false,true,true,true,false,true,false},
      {true,false,false,false,false,false,false,true,true},
      {true,true,true,true,false,false,false,true,false},
      {true,false,false,false,false,false,false,true,true}
  };

  private int age = 0;
  private JPanel editor = new JPanel();

 

  
  public BehavioralObservation(){    
    initComponent();
  }
  
  private void initComponent(){
    
    final Color BG = UIManager.getColor("Panel.background");              //das Standardgrau
    final Color BG_FOCUS = new Color(255, 255, 230); 
    
    // ACTIVATION has 18 rows, so TestLabel.SUBTESTS must not have more entries.
    for (int i = 0; i < check.length; i++){
      for(int j=0; j<check[i].length; j++) {
        check[i][j] = new JCheckBox();
        // Hidden checkboxes are still added to the layout so the columns stay aligned. They get no
        // listeners, so toggling them never refreshes the totals.
        if (ACTIVATION[i][j]) {
          final int i_clone = i; // needed for the anonymous functions below
          final int j_clone = j; 
          // keep the totals row up to date whenever a checkbox changes
          check[i][j].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
              updateFields();
            }
          });
          check[i][j].addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent fe) {
              check[i_clone][j_clone].setBackground(BG_FOCUS);
            }
            public void focusLost(FocusEvent fe) {
              check[i_clone][j_clone].setBackground(BG);
            }
          });
        } else {
          check[i][j].setVisible(false);
        }
      }
    }    
  }
  
  /**
   * Creates a JPanel with which the user can enter data or edit data that
   * is already in the table.
   * @return  a panel with which the user can edit data
   */
  public JPanel getPanel() {
    
  
    
    JLabel title = new JLabel("Verhaltensbeobachtung");
    title.setFont(new Font("Dialog", Font.BOLD, 28));    
  
    
    for(int i = 0; i < sumField.length; i++){
      // The totals are only computed by updateFields, so they are not editable.
      sumField[i].setEnabled(false);
      sumField[i].setHorizontalAlignment(JTextField.CENTER);
    }
    
    // This string is passed to FormLayout as the column specification. Column 2 holds the subtest
    // names, and columns 4, 6, … 20 hold the nine categories at 4+j*2. The wider 5dlu gap at
    // column 13 separates the first five categories from the last four.
    String columnSpec = "3dlu:grow, pref, 8dlu,  85px, 3dlu,  85px, 3dlu,  85px, 3dlu,  85px, 3dlu,  85px, 5dlu,  85px, 3dlu,  85px, 3dlu,  85px, 3dlu,  85px, 3dlu:grow";
    // This is the row specification: title at row 2, subtitle at 4, group headings at 6, HEADER at
    // 8, and a separator gap at 9. Each shown subtest then adds a pref row and a 3dlu gap.
    String rowSpec = "3dlu, pref, 10dlu, pref, 10dlu, pref, 3dlu, pref, 3dlu, ";
    // This counts the subtests shown for the current age, not a row index. The totals row then
    // sits at 10+shownSubtests*2. For example, 3 shown subtests use rows 10, 12 and 14, with totals at
    // 16.
    int shownSubtests = 0;
    for (int i = 0; i < TestLabel.SUBTESTS.length; i++) {
      // Visibility is decided from age when the panel is built, so setAge or setData must come
      // before getPanel to affect the layout.
      if (TestLabel.isCoreTest(age, i) || TestLabel.isSubstituteTest(age, i)) {
        rowSpec += "pref, 3dlu, ";
        shownSubtests++;
      }
    }
    rowSpec += "pref, 3dlu:grow ";    
    PanelBuilder pb = new PanelBuilder(new FormLayout(columnSpec, rowSpec), editor);
    
    pb.add(title, CC.xyw(2,2,19,"center, center"));
    pb.addLabel("Optionale Zusammenfassung der wichtigsten Aspekte der Verhaltensbeobachtung", CC.xyw(2,4,19,"center, center"));
    pb.addLabel("<html><b>Beeinträchtigende Faktoren (-)", CC.xyw(4,6,9,"center, center"));
    pb.addLabel("<html><b>Fördernde Faktoren (+)", CC.xyw(14,6,7,"center, center"));

    JSeparator sep = new JSeparator();
    sep.setOrientation(JSeparator.VERTICAL);
    // The vertical separators run from row 6 down to the totals row. With 3 subtests the height is
    // 3*2+5 = 11, covering rows 6 to 16.
    pb.add(sep, CC.xywh(13,6,1,shownSubtests*2+5, "center, fill"));
        
    sep = new JSeparator();
    sep.setOrientation(JSeparator.VERTICAL);
    pb.add(sep, CC.xywh(3,6,1,shownSubtests*2+5, "center, fill"));
    
    sep = new JSeparator();
    sep.setOrientation(JSeparator.HORIZONTAL);
    pb.add(sep, CC.xyw(2,9,19, "fill, center"));

    
    sep = new JSeparator();
    sep.setOrientation(JSeparator.HORIZONTAL);
    // This sits in the 3dlu gap just above the totals row.
    pb.add(sep, CC.xyw(2,9+shownSubtests*2,19, "fill, center"));

    int idx=0;
    for (int i = 0; i < TestLabel.SUBTESTS.length; i++) {
      if (TestLabel.isCoreTest(age, i) || TestLabel.isSubstituteTest(age, i)) {
        pb.addLabel("<html><b>" + TestLabel.SUBTESTS[i], CC.xy(2,10+idx*2,"right, center"));
        // add checkboxes
        for (int j = 0; j < check[i].length; j++) {
          pb.add(check[i][j], CC.xy(4+j*2,10+idx*2, "center, center"));
        }
        idx++;
      }
    }
    // This must match the row spec built above.
    int totalsRow = 10+shownSubtests*2;              
    for(int i=0; i < HEADER.length; i++){
      pb.addLabel(HEADER[i],CC.xy(4+i*2,8, "center, center"));
      pb.add(sumField[i], CC.xy(4+i*2,totalsRow, "fill, fill"));
    }          
    pb.addLabel("<html><b>Gesamt",CC.xy(2,totalsRow, "right, center"));
    
    // colorize the panel
    editor.setBackground(TestLabel.BACKGROUND);
    editor.setOpaque(true);

    updateFields();
    
    return editor;
    
  }
  
  public void setData(TestSession session) {
    // The data array must not be larger than check in either dimension.
    boolean[][] data = session.getBehavioralObservation();
    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[i].length; j++) {
        check[i][j].setSelected(data[i][j]);
      }
    }
    age = session.getAge(0);
    updateFields();
  }
  
  public void setAge(int age) {
    this.age = age;
  }
  
  private void updateFields() {
    // The totals count every subtest, including those not shown for the current age.
    for (int j = 0; j < HEADER.length; j++) {
      int x = 0;
      for (int i = 0; i < check.length; i++) {
        if (check[i][j].isSelected()) {
          x++;
        }
      }
      sumField[j].setText("" + x);
    }
  }
   
  /**
   * Resets all entered data. All checkboxes will be unmarked and all
   * sum fields will be set to zero.
   */
  public void resetData() {    
    for(int i = 0; i < HEADER.length; i++){
      for (int j = 0; j < check.length; j++) {
        check[j][i].setSelected(false);
      }
    }
    updateFields();
  }
  
  /**
   * Returns all data that is entered in a 2-dimensional array. The fields of the 
   * array have the following meaning:
   * <ul>
   * <li> array[i][j]: subtest = i, observation category (see HEADER) = j
   * </ul> 
   * @return  an array of all data which are entered in this panel.
   */
  public boolean[][] getData() {
    // This assumes check has at least one row.
    boolean[][] data = new boolean[check.length][check[0].length];
    for (int i = 0; i < check.length; i++) {
      for (int j = 0; j < check[i].length; j++) {
        data[i][j] = check[i][j].isSelected();
      }
    }
    return data;
  }
}
