package de.valmevel.kabc2.gui.dataentry;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.tools.gui.documents.StringDocument;
import de.valmevel.tools.gui.documents.StyledStringDocument;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

/**
 * The class defines the panel for the anamnestic questions of a test session.
 * It consists of four entry fields, two for the education level of the
 * parents and two for describing the subject's language situation. In
 * addition to that, three text panes for more detailed descriptions
 * are present.
 */
public class AnamnesticQuestions 
{
   /** Several text panes of the panel */
   private final JTextPane[] textpane = new JTextPane[3];
   
   /** Several text fields of the panel */
   private final JTextField[] textfield = new JTextField[4];
       
   /**
    * Creates a new instance of AnamnesticQuestions. 
    */
   public AnamnesticQuestions()
   { initComponents(); }
   
   /**
    * Initializes all components of the panel.
    */
   private void initComponents()
   { for (int i = 0; i < textpane.length; ++i)
     {
        // Each of the three panes gets its own document, created with that pane and the value 300.
        // The text fields below get a document with the value 50.
        textpane[i] = new JTextPane();
        textpane[i].setDocument(
          new StyledStringDocument(textpane[i], 300));
        textpane[i].setPreferredSize(new Dimension(800, 60));
        // Passing null makes the pane inherit the default forward traversal keys. Tab then moves
        // focus to the next field instead of being typed into the text.
        textpane[i].setFocusTraversalKeys(
           KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
     }
     
     for (int i = 0; i < textfield.length; ++i)
     {
        textfield[i] = new JTextField(20);
        textfield[i].setDocument(new StringDocument(textfield[i], 50));
     }
   }
   
   /**
    * Sets all fields from the comments of the given test session.
    * 
    * @param session The selected test session.
    */
   public void setData(TestSession session)
   { textpane[0].setText(session.getComment(0));
     // Comment slots are fixed: 0 reason for examination, 1 mother, 2 father, 3 native language, 4
     // home language, 5 impairments, 6 aids. getData must use the same mapping.
     textpane[1].setText(session.getComment(5));
     textpane[2].setText(session.getComment(6));
     textfield[0].setText(session.getComment(1));
     textfield[1].setText(session.getComment(2));
     textfield[2].setText(session.getComment(3));
     textfield[3].setText(session.getComment(4));
   }
   
   /**
    * Returns the data of the text components of the panel by storing them
    * as comments into the provided test session.
    * 
    * @param session The present test session.
    */
   public void getData(TestSession session)
   { session.setComment(textpane[0].getText(), 0);
     session.setComment(textfield[0].getText(), 1);
     session.setComment(textfield[1].getText(), 2);
     session.setComment(textfield[2].getText(), 3);
     session.setComment(textfield[3].getText(), 4);
     session.setComment(textpane[1].getText(), 5);
     session.setComment(textpane[2].getText(), 6);  
   }
   
   /**
    * Resets all text fields to the initial state.
    */
   public void reset()
   { textpane[0].setText("");
     textpane[1].setText("");
     textpane[2].setText("");
     textfield[0].setText("");
     textfield[1].setText("");
     textfield[2].setText("");
     textfield[3].setText("");
   }
   
   /**
    * Creates the panel by initializing all defined programming components.
    * 
    * @return The panel that contains the components.
    */
   public JPanel getPanel()
   { 
      JLabel title = new JLabel("Anamnestische Fragen");
      title.setFont(new Font("Dialog", Font.BOLD, 28));
       
      JPanel editor = new JPanel();       
                    
      // The grow columns on both sides keep the content centred. Labels sit in columns 2 and 6 and
      // fields in 4 and 8, with content in the even rows.
      PanelBuilder pb = new PanelBuilder(
         new FormLayout(
            "3dlu:grow, pref, 2dlu, pref, 10dlu, pref, 2dlu, pref, 3dlu:grow", 
            "3dlu, pref, 15dlu, pref, 2dlu, pref, 15dlu, pref, 2dlu, pref, " +
            "15dlu, pref, 2dlu, pref, 15dlu, pref, 2dlu, pref, 15dlu, pref" +
            ", 2dlu, pref, 5dlu"),
         editor);
      // Spanning seven columns covers columns 2 through 8, the full content width.
      pb.add(title, CC.xyw(2, 2, 7, "center, center"));
            
      JLabel l1 = new JLabel("Untersuchungsgrund");
      l1.setFont(new Font("Dialog", Font.BOLD, 12));
      pb.add(l1, CC.xyw(2, 4, 7));
      // Each pane is wrapped in a scroll pane, so text longer than the 60 pixel height scrolls
      // instead of enlarging the form.
      pb.add(new JScrollPane(textpane[0]), CC.xyw(2, 6, 7, "fill, fill"));
      
      JLabel l2 = new JLabel("Bildungsgrad der Eltern");
      l2.setFont(new Font("Dialog", Font.BOLD, 12)); 
      pb.add(l2, CC.xyw(2, 8, 7));
      
      pb.addLabel("Mutter", CC.xy(2, 10, "right, center"));
      pb.addLabel("Vater", CC.xy(6, 10, "right, center"));
            
      pb.add(textfield[0], CC.xy(4, 10, "left, center"));
      pb.add(textfield[1], CC.xy(8, 10, "left, center"));
      
      JLabel l3 = new JLabel("Sprache");
      l3.setFont(new Font("Dialog", Font.BOLD, 12));
      pb.add(l3, CC.xyw(2, 12, 7));
      
      pb.addLabel("Muttersprache", CC.xy(2, 14, "right, center"));
      pb.addLabel("Primärsprache zu Hause", CC.xy(6, 14, "right, center"));
            
      pb.add(textfield[2], CC.xy(4, 14, "left, center")); 
      pb.add(textfield[3], CC.xy(8, 14, "left, center"));
      
      JLabel l4 = new JLabel(
         "<html>Hat die Testperson motorische oder Wahrnehmungsbeeinträchtigungen" +
         "<br>mit möglichen Auswirkungen auf die Testleistung?");
      
      l4.setFont(new Font("Dialog", Font.BOLD, 12));
      pb.add(l4, CC.xyw(2, 16, 7));
      pb.add(new JScrollPane(textpane[1]), CC.xyw(2, 18, 7, "fill, fill")); 
      
      JLabel l5 = new JLabel("Hat die Testperson Hilfsmittel benutzt" +
                             " (z. B. Brille, Hörgerät)?");
      l5.setFont(new Font("Dialog", Font.BOLD, 12));                      
      pb.add(l5, CC.xyw(2, 20, 7));
      pb.add(new JScrollPane(textpane[2]), CC.xyw(2, 22, 7, "fill, fill"));
      
      // The editor is made opaque; otherwise the background colour would not be painted.
      editor.setBackground(TestLabel.BACKGROUND);
      editor.setOpaque(true);
      
      return editor;
   }    
}
