package de.valmevel.kabc2.gui.administration;

import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.SessionLabel;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.gui.dataentry.DataEntryPanel;
import de.valmevel.kabc2.interfaces.MainCallback;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * The class implements the data administration panel for the test sessions
 * of a person.
 */
public class SessionAdministration
{
   /** The buttons for the data management */
   private final JButton[] button = new JButton[5];
   
   /** The labels of the buttons of the data administration */
   private final String[] bLabel =
      new String[] { "Neu", "Bearbeiten", "Löschen", "Anzeigen", "Zwischenablage" };
   
   /** The action listener for the buttons of the data administration */
   private final ActionListener[] actionListener = new ActionListener[5];
   
   /** The index of the currently selected test session */
   private int index = -1;
   
   /** The list of the test sessions present for the person */
   private final JList list = new JList();
   
   /** Several labels of the data administration */
   private final JLabel[] label = new JLabel[9];
   
   /** Several text field of the data administration */
   private final JTextField[] textField = new JTextField[7];
   
   /** Two scroll panes to scroll the text field if it is needed */
   private final JScrollPane[] scrollPane = new JScrollPane[2];
   
   /** The callback to interact with the parental component */
   MainCallback callback;
   
   /**
    * The lookup table of all test session labels for labeling the list
    */
   private ArrayList<SessionLabel> sessionList = new ArrayList<SessionLabel>();
   
   /** The id of the selected person */
   private long personid = -1;
   
   /**
    * Creates a new Object of the SessionAdministration class.
    * The constructor initiates all components that are necessary for an
    * appearance of the data administration on a screen.
    * 
    * @param callback Interface for calling the commands from the
    *     parental GUI element.
    * @param personid The person id of the person to which the session belongs.
    */
   public SessionAdministration(MainCallback callback, long personid)
   { this.callback = callback;
     this.personid = personid;
     // The listeners below turn a list row into a session by its position in sessionList, so
     // sessionList and the list rows must always come from the same load.
     sessionList = DatabaseConnector.getInstance().getTestSessionLabels(personid);
     initComponents();
     updateListBox();
   }
   
   /**
    * Puts together all components for the appearance of the data administration.
    * This includes the buttons and the descriptions for the respective information
    * that are displayed.
    */
   private void initComponents()
   { 
      Person person = DatabaseConnector.getInstance().getPerson(personid);
      
      // The override stores the selected row in the field index, which the Delete, Show and
      // Clipboard handlers use to look up sessionList. It also enables the buttons that need a
      // selection.
      ListSelectionModel selectionModel =
         new SingleSelectionModel()
         { private static final long serialVersionUID = 1L;
           public void updateSingleSelection(int lastIndex, int index)
           { SessionAdministration.this.index = index;
             activateButtons(true);
           }
         }; 
      list.setSelectionModel(selectionModel);
         
      scrollPane[1] = new JScrollPane(list);
      scrollPane[1].setPreferredSize(new Dimension(130, 220));         
      
      label[0] = new JLabel("Name");
      label[1] = new JLabel("Geburtsdatum");
      label[2] = new JLabel("Straße");
      label[3] = new JLabel("Ort");
      label[4] = new JLabel("Abschluss");
      label[5] = new JLabel("Geschlecht");
      label[6] = new JLabel("letzte Änderung");
      label[7] = new JLabel("Anmerkung");
      label[8] = new JLabel("Testergebnisse");
      
      // New passes no session id, so the entry panel starts without a session. It only needs the
      // person id and the birthday.
      actionListener[0] = new ActionListener()
         {
           public void actionPerformed(ActionEvent e)
           { callback.updateLayout(
               new DataEntryPanel(
                  callback,
                  personid, 
                  person.getBirthDay()),
               false); 
              }
         };
         
      // Edit reads the row from the list itself rather than from index. It depends on the button
      // being enabled only after a row has been selected.
      actionListener[1] = new ActionListener()
      { public void actionPerformed(ActionEvent e)
        { callback.updateLayout(
            new DataEntryPanel(
               callback,
               personid,
               sessionList.get(list.getSelectedIndex()).getSessionID(),
               person.getBirthDay()),
            false); 
        }
      };
      
      actionListener[2] = new ActionListener()
      { public void actionPerformed(ActionEvent e)
         { 
            int r = JOptionPane.showConfirmDialog(
               callback.getContentPane(),
               "Sollen die Testergebnisse wirklich gelöscht werden?",
               "Warnung!",
               JOptionPane.YES_NO_OPTION,
               JOptionPane.ERROR_MESSAGE);
            // Only an explicit Yes deletes; No or closing the dialog leaves the session untouched.
            if (r == JOptionPane.YES_OPTION)
            {
               // An empty returned string means success. Any other text is shown to the user as
               // the error.
               String log = DatabaseConnector.getInstance().removeTestSession(
                  sessionList.get(index).getSessionID());
            
               if (log.length() > 0)
                  JOptionPane.showMessageDialog(
                     scrollPane[1],
                     log,
                     "Fehler beim Löschen",
                     JOptionPane.ERROR_MESSAGE);
            
               // The list is reloaded even after an error, so it shows what is actually stored.
               // The old index may then point to a different session, so the selection is dropped
               // and the buttons are disabled.
               updateListBox();
               index = -1;
               activateButtons(false);
            }
         }
      };
         
      actionListener[3] = new ActionListener()
      { public void actionPerformed(ActionEvent e)
         { callback.displayProtocol(
               sessionList.get(index).getSessionID());
         }
      };
   
      actionListener[4] = new ActionListener()
      { public void actionPerformed(ActionEvent e)
         { callback.copyDraft(
               sessionList.get(index).getSessionID());
         }
      };
      
      // The arrays bLabel, button and actionListener are matched by position: 0 New, 1 Edit, 2
      // Delete, 3 Show, 4 Clipboard.
      for (int i = 0; i < button.length; ++i)
      { button[i] = new JButton(bLabel[i]);
        button[i].addActionListener(actionListener[i]);
      }
      
      // Nothing is selected yet, so only New is usable at first.
      activateButtons(false);
      
      textField[0] = new JTextField(person.getName());
      textField[0].setEditable(false);
      textField[0].setPreferredSize(new Dimension(130, 25));
      
      textField[1] = new JTextField(person.getBirthDayString());
      textField[1].setEditable(false);
      textField[1].setPreferredSize(new Dimension(130, 25));
      
      // The street line stays empty when the person has no street.
      String address1 = "";
      if (person.getStreet().length() > 0 &&
          person.getStreetNumber().length() > -1)
         address1 = person.getStreet() + " " +
                    person.getStreetNumber();
      
      textField[2] = new JTextField(address1);
      textField[2].setEditable(false);
      textField[2].setPreferredSize(new Dimension(130, 25));
      
      // The postal code is padded to five digits, so 1067 is shown as "01067". A value of 0 or
      // less leaves only the domicile.
      DecimalFormat df0 = new DecimalFormat("00000");
      String address2 = "";
      if (person.getPlz() > 0)
      { address2 = df0.format(person.getPlz()) + " ";
      }
      if (person.getDomicile().length() > 0)
         address2 += person.getDomicile();
      
      textField[3] = new JTextField(address2);
      textField[3].setEditable(false);
      textField[3].setPreferredSize(new Dimension(130, 25));
      
      // The sex code indexes the adjective table. A code outside the table, or any other failure,
      // shows "---".
      try
      { textField[5] = new JTextField(
           TestLabel.SEX_ADJECTIVE[person.getSex()]);
      } catch (Exception e)
      { textField[5] = new JTextField("---"); }
      textField[5].setEditable(false);
      textField[5].setPreferredSize(new Dimension(130, 25));
      
      // The last change is shown as a full German date. Any failure while formatting shows "---".
      try
      { textField[6] = new JTextField(
           DateFormat.getDateInstance(DateFormat.FULL, Locale.GERMAN).
           format(person.getModification()));
      } catch (Exception e)
      { textField[6] = new JTextField("---"); }
      textField[6].setEditable(false);
      textField[6].setPreferredSize(new Dimension(130, 25));
      
      // The read-only comment borrows the font and background of the text fields so it looks like
      // them.
      JTextArea textArea2 = new JTextArea(person.getComment());
      textArea2.setFont(textField[6].getFont());
      textArea2.setPreferredSize(new Dimension(130, 80));
      textArea2.setEditable(false);
      textArea2.setWrapStyleWord(true);
      textArea2.setLineWrap(true);
      textArea2.setBackground(textField[1].getBackground());
      scrollPane[0] = new JScrollPane(textArea2);
       
      // Both panes scroll only vertically. The comment area wraps words, and the list is fixed at
      // 130 pixels wide.
      for (int i = 0; i < scrollPane.length; ++i)
      { scrollPane[i].setHorizontalScrollBarPolicy(
           ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane[i].setVerticalScrollBarPolicy(
           ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane[i].setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
      }
   }
   
   /**
    * Generates the data administration panel.
    * 
    * @return The data administration panel.
    */
   public JPanel getPanel()
   { 
      CellConstraints cc = new CellConstraints();
      
      // Row 1 is a zero-height spacer. Content sits in the odd rows 3 to 17, separated by 3dlu
      // gaps, and only the last row (list and buttons) grows.
      PanelBuilder bBuilder = new PanelBuilder(
         new FormLayout(
            "right:pref, 3dlu, left:pref, 3dlu, left:pref",
            "0px, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, " + 
            "3dlu, pref, 3dlu, pref, 3dlu, pref:grow"));
      
      bBuilder.add(label[0], cc.xy(1, 3));
      bBuilder.add(label[1], cc.xy(1, 5));
      bBuilder.add(label[2], cc.xy(1, 7));
      bBuilder.add(label[3], cc.xy(1, 9));
      bBuilder.add(label[5], cc.xy(1, 11));
      bBuilder.add(label[6], cc.xy(1, 13));
      bBuilder.add(label[7], cc.xy(1, 15));
      bBuilder.add(label[8], cc.xy(1, 17));
      
      // The fields span columns 3 to 5, so they are as wide as the list and the button stack below
      // them combined.
      bBuilder.add(textField[0], cc.xyw(3, 3, 3));
      bBuilder.add(textField[1], cc.xyw(3, 5, 3));
      bBuilder.add(textField[2], cc.xyw(3, 7, 3));
      bBuilder.add(textField[3], cc.xyw(3, 9, 3));
      bBuilder.add(textField[5], cc.xyw(3, 11, 3));
      bBuilder.add(textField[6], cc.xyw(3, 13, 3));
      bBuilder.add(scrollPane[0], cc.xyw(3, 15, 3));
      
      // New is added with addFixed, while the other buttons are added with addButton. A separator
      // divides the editing actions from Show and Clipboard.
      ButtonStackBuilder buttonStack = new ButtonStackBuilder();
      buttonStack.addFixed(button[0]);
      buttonStack.addRelatedGap();
      buttonStack.addButton(button[1]);
      buttonStack.addRelatedGap();
      buttonStack.addButton(button[2]);
      buttonStack.addUnrelatedGap();
      buttonStack.addButton(new JSeparator());
      buttonStack.addRelatedGap();
      buttonStack.addButton(button[3]);
      buttonStack.addUnrelatedGap();
      buttonStack.addButton(button[4]);
      
      bBuilder.add(scrollPane[1],  cc.xy(3, 17, "center, fill"));
      bBuilder.add(buttonStack.getPanel(), cc.xy(5, 17, "center, top"));
      
      Border border = new TitledBorder("");
      border = BorderFactory.createTitledBorder(
         border,
         "Datenverwaltung",
         TitledBorder.DEFAULT_JUSTIFICATION,
         TitledBorder.DEFAULT_POSITION,
         new Font("Dialog", Font.BOLD, 14));
      
      JPanel panel1 = bBuilder.getPanel();
      panel1.setBorder(border);
      
      return panel1;
   }
   
   /**
    * Activates or deactivates all buttons except the New button.
    * Without a selected test session, a new test session can be added but
    * no operations on the old data sets are possible.
    * 
    * @param activation The activation state of the buttons Edit, Delete, Show,
    *     and the button for the clipboard.
    */
   private void activateButtons(boolean activation)
   { for (int i = 1; i < button.length; ++i)
         this.button[i].setEnabled(activation);
   }
   
   /**
    * Reloads the available test sessions into the list box.
    */
   public void updateListBox()
   {
      list.removeAll();
      
      // The session labels are fetched again so that row i of the list is always
      // sessionList.get(i).
      sessionList = 
         DatabaseConnector.getInstance().getTestSessionLabels(personid);
      
      String[] data = new String[sessionList.size()];
      for (int i = 0; i < data.length; ++i)
      { data[i] = sessionList.get(i).getLabel();
        
      }
      // This replaces the whole list model, so the previous entries and any selection are gone.
      list.setListData(data);
      list.repaint();
   }
}
