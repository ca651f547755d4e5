package de.valmevel.kabc2.gui.dataentry;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import de.valmevel.kabc2.computation.AgeCalculator;
import de.valmevel.kabc2.data.MyFocusTraversalPolicy;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.tools.gui.documents.IntegerDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Panel for entering test raw values. Following constructors are available:
 *
 * 1. Constructor with person id: Setting all testfields disabled, allowing entry of the testday. After confirming the testday, the other fields are
 * enabled according to the calculated age of the testperson. It is not possible to edit the testday later on.
 *
 * 2. Constructor with filled TestSession object: setting all values and enabling the related textfields, allowing editing of values.
 */
public class SubtestData {

    private final JPanel editor;
    private final JLabel title;

    private final JDateChooser testDate;
    private JTextField testerField;
    private JTextField locationField;
    private JButton accept;

    //testday in year, month and day
    private int[] testday = {-1, -1, -1};

    //age of the person in years, months and days at the date of testing
    private int[] age = {-1, -1, -1};


    //to enter all data
    private final JTextField[] dataField;
    private final JLabel[] dataLabel;
    private final JButton[] calcButton;

    /**
     * A value of -1 means no id. sessionid -1 marks a session that has not been stored yet.
     */
    private long personid = -1;
    private long sessionid = -1;

    private final JTextPane helpArea;

    //settings
    private final JComboBox conf;
    private final JComboBox scale;

    /**
     * Lists with identifiers for subtests that require time for completions, which is annoted separately, if testing persons
     * under standard age (tests 3, 11, 14)
     */
    private static List<Integer> additionalPointsList = Arrays.asList(3, 11, 14);
    //subtests whose calculator button stays hidden
    private static List<Integer> noBoxList = Arrays.asList(6, 12, 13);
    /**
     * Birth date as {year, month, day} with a 1-based month, matching how generateTooltips builds
     * its dates.
     */
    private final int[] birth;

    /**
     * Array of booleans for the subtests which require time to complete. The index of the array refer to index 0-2. The corresponding subtests indices are
     * defined in <code>additionalPointsList</code>.
     */
    private boolean[] additionalPoints = new boolean[3];

    //help text listener of each subtest field, replaced on each activation
    private final java.awt.event.MouseListener[] helpListener = new java.awt.event.MouseListener[TestLabel.SUBTESTS.length];

    private JLabel remarkLabel = new JLabel();

    private final DataEntryPanel dep;


    /**
     * Creates a new instance of SubtestData
     *
     */
    public SubtestData(long personid, int[] birth, DataEntryPanel dep) {

        editor = new JPanel();
        title = new JLabel("Testrohwerte");
        // There is one field, label and button per subtest, indexed like TestLabel.SUBTESTS.
        dataField = new JTextField[TestLabel.SUBTESTS.length];
        dataLabel = new JLabel[TestLabel.SUBTESTS.length];
        calcButton = new JButton[TestLabel.SUBTESTS.length];
        testDate = new JDateChooser("dd.MM.yyyy", "##.##.####", '-');
        helpArea = new JTextPane();
        // The order matters: index 0 is read back as the 90% interval.
        conf = new JComboBox(new String[]{"90%", "95%"});
        scale = new JComboBox(new String[]{"FKI", "IVI", "SFI"});

        this.personid = personid;
        this.birth = birth;
        this.dep = dep;
        initComponents();
        // This is deferred until the panel is shown, since a focus request on a component that
        // isn't displayed has no effect.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                testDate.requestFocusInWindow();
                ((JTextFieldDateEditor) testDate.getDateEditor()).selectAll();
            }

        });
    }

    /**
     * Creates a new instance of SubtestData. Editor will be enabled for changing the values.
     *
     * @param session Object of class TestSession
     */
    public SubtestData(TestSession session, int[] birth, DataEntryPanel dep) {
        editor = new JPanel();
        title = new JLabel("Testrohwerte");
        dataField = new JTextField[TestLabel.SUBTESTS.length];
        dataLabel = new JLabel[TestLabel.SUBTESTS.length];
        calcButton = new JButton[TestLabel.SUBTESTS.length];
        testDate = new JDateChooser("dd.MM.yyyy", "##.##.####", '-');
        helpArea = new JTextPane();
        conf = new JComboBox(new String[]{"90%", "95%"});
        scale = new JComboBox(new String[]{"FKI", "IVI", "SFI"});

        personid = session.getPersonID();
        sessionid = session.getTestSessionID();
        this.dep = dep;
        this.birth = birth;
        initComponents();
        setValues(session);
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                testerField.requestFocus();
            }

        });
    }

    /**
     * Initializes the components.
     */
    private void initComponents() {

        for (int i = 0; i < dataField.length; i++) {
            dataField[i] = new JTextField(3);
            dataField[i].setEnabled(false);
            dataLabel[i] = new JLabel((i + 1) + ". " + TestLabel.SUBTESTS[i]);
            dataLabel[i].setForeground(Color.GRAY);
            calcButton[i] = new JButton(" >> ");
            calcButton[i].setBorder(null);
            calcButton[i].setEnabled(false);
            calcButton[i].setVisible(false);

        }
        testerField = new JTextField(16);
        testerField.setEnabled(false);
        locationField = new JTextField(16);
        locationField.setEnabled(false);

        //settings
        conf.setEnabled(false);
        scale.setEnabled(false);
        helpArea.setEditable(false);
        helpArea.setBackground(null);
        helpArea.setPreferredSize(new Dimension(50, 200));
        helpArea.setBorder(null);
        helpArea.setVisible(true);

        remarkLabel.setVerticalAlignment(SwingConstants.TOP);
        remarkLabel.setBackground(null);

        title.setFont(new Font("Dialog", Font.BOLD, 28));

        testDate.setToolTipText("Bitte geben Sie den Testdatum im Format TT.MM.JJJJ ein.");

        accept = new JButton();
        accept.setIcon(new ImageIcon(getClass().getResource("/de/valmevel/kabc2/gui/settings/accept.png")));
        accept.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {

                boolean success = calculateAge();
                if (success) {
                    activateFields();
                    // Other panels are updated only after a valid age exists, and they receive the
                    // age in whole years.
                    dep.updatePanels(age[0]);
                }

            }
        });

        FormLayout layout = new FormLayout("3dlu:grow, "
                + //Spacer
                "140px:grow, 2dlu, "
                + "pref, 1dlu, "
                + "pref, 10dlu, "
                + "140px:grow, 2dlu, "
                + "pref, 1dlu, "
                + "pref, 25dlu, "
                + "140px:grow, 2dlu, "
                + "pref, 1dlu, "
                + "pref, 3dlu:grow",
                "3dlu, "
                + //Spacer
                "pref, 10dlu, " + //Überschrift
                "pref, 3dlu, " + //Trennlinien
                "pref, 3dlu, "
                + "pref, 3dlu, "
                + "pref, 20dlu, "
                + "pref, 3dlu, " + //Subtestdaten
                "pref, 3dlu, "
                + "pref, 3dlu, "
                + "pref, 3dlu, "
                + "pref, 3dlu, "
                + "pref, 3dlu, "
                + "pref, 3dlu, "
                + "pref, 3dlu, "
                + "pref, 3dlu, "
                + "pref, 3dlu:grow");
        CellConstraints cc = new CellConstraints();
        PanelBuilder pb = new PanelBuilder(layout, editor);

        //create layout
        pb.add(title, cc.xyw(2, 2, 17, "center, top"));
        pb.addSeparator("Angaben zur Testung", cc.xyw(2, 4, 11));
        pb.addSeparator("Hinweise", cc.xyw(14, 4, 5));

        pb.addLabel("Testdatum", cc.xy(2, 6, "right, top"));
        pb.addLabel("Testleiter/in", cc.xy(2, 8, "right, top"));
        pb.addLabel("Schule", cc.xy(2, 10, "right, top"));

        //add textfield and button date
        PanelBuilder pb2 = new PanelBuilder(
                new FormLayout("pref, 1dlu, pref:grow", "pref"));
        pb2.add(testDate, CC.xy(1, 1, "fill, center"));
        pb2.add(accept, CC.xy(3, 1));
        pb.add(pb2.getPanel(), cc.xyw(4, 6, 3, "left, top"));

        pb.add(testerField, cc.xyw(4, 8, 3, "left, top"));
        pb.add(locationField, cc.xyw(4, 10, 3, "left, top"));

        pb.addLabel("Konfidenzintervall", cc.xy(8, 6, "right, top"));
        pb.addLabel("Skala", cc.xy(8, 8, "right, top"));

        pb.add(conf, cc.xyw(10, 6, 3, "left, top"));
        pb.add(scale, cc.xyw(10, 8, 3, "left, top"));

        pb.addSeparator("Rohwerte", cc.xyw(2, 12, 11));
        pb.addSeparator("Erklärung", cc.xyw(14, 12, 5));

        // There are 18 subtests in two columns of nine. Subtest i goes in row 14 + 2i, so the last
        // row is 30. SUBTESTS needs at least 18 entries.
        for (int i = 0; i < 9; i++) {

            pb.add(dataLabel[i], cc.xy(2, 14 + 2 * i, "right, top"));
            pb.add(dataLabel[i + 9], cc.xy(8, 14 + 2 * i, "right, top"));

            pb.add(dataField[i], cc.xy(4, 14 + 2 * i, "fill, top"));
            pb.add(dataField[i + 9], cc.xy(10, 14 + 2 * i, "fill, top"));

            pb.add(calcButton[i], cc.xy(6, 14 + 2 * i, "left, center"));
            pb.add(calcButton[i + 9], cc.xy(12, 14 + 2 * i, "left, center"));

        }

        JScrollPane sc = new JScrollPane(remarkLabel);
        sc.setBorder(null);

        pb.add(sc, CC.xywh(14, 6, 5, 5, "fill, fill"
        ));
        // The help area spans rows 14 to 30 (14 + 17 - 1), level with the subtest rows.
        pb.add(helpArea, CC.xywh(14, 14, 5, 17, "fill, fill"));

        editor.setBackground(TestLabel.BACKGROUND);
        editor.setOpaque(true);
        generateTooltips();
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    // sessionid is assigned before initComponents runs, so only a new session
                    // defaults to today. A loaded session keeps its stored day.
                    if (sessionid == -1) {
                        testDate.setDate(new java.util.Date());
                    }
                    testDate.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Sets the values for an existent testing session.
     *
     * @param session
     */
    private void setValues(TestSession session) {

        age = session.getAge();
        additionalPoints[0] = session.isAdditionalPoints(3);
        additionalPoints[1] = session.isAdditionalPoints(11);
        additionalPoints[2] = session.isAdditionalPoints(14);
        // Age and the three time flags must be set before this call, because activateFields reads
        // them. Values must be written afterwards, because setDocument replaces each field's
        // document and would drop any text already entered.
        activateFields();
        // Stored months are 1-based and GregorianCalendar months are zero-based, so 1 is
        // subtracted.
        testDate.setDate(new Date(new GregorianCalendar(session.getTestDay(0),
                session.getTestDay(1) - 1, session.getTestDay(2)).getTimeInMillis()));

        testday = session.getTestDay();

        testerField.setText(session.getTester());
        locationField.setText(session.getLocation());

        if (session.isConfidence90()) {

            conf.setSelectedIndex(0);
        } else {
            conf.setSelectedIndex(1);
        }

        int[] rawData = session.getRawData();

        for (int i = 0; i < rawData.length; i++) {
            // A value of -1 marks a subtest without a raw value, and its field stays empty.
            if (rawData[i] > -1) {
                dataField[i].setText(rawData[i] + "");
            }
        }

        //settings
        scale.setSelectedIndex(session.getScale());

    }

    /**
     * Gets the testsession from the fields.
     *
     * @return Object of class TestSession.
     */
    public TestSession getData() {

        TestSession session = new TestSession();
        session.setPersonID(personid);
        for (int i = 0; i < dataField.length; i++) {

            // An empty or non-numeric field is stored as -1, the same marker setValues treats as
            // "no value".
            int rawData = -1;
            try {
                rawData = Integer.parseInt(dataField[i].getText());
            } catch (NumberFormatException nfe) {
            }
            session.setRawData(i, rawData);

        }

        session.setAge(age);
        session.setTestDay(testday);
        session.setTester(testerField.getText());
        session.setLocation(locationField.getText());

        //settings
        session.setScale(scale.getSelectedIndex());
        // Index 0 of conf is "90%", so any other choice stores 95%.
        session.setConfidence90(conf.getSelectedIndex() == 0);
        session.setAdditionalPoints(3, additionalPoints[0]);
        session.setAdditionalPoints(11, additionalPoints[1]);
        session.setAdditionalPoints(14, additionalPoints[2]);

        return session;

    }

    /**
     * Activates the subtest fields according to the age of the referred testperson and adds document listeners.
     *
     */
    private void activateFields() {

        scale.setEnabled(true);
        testDate.setEnabled(true);
        testerField.setEnabled(true);
        locationField.setEnabled(true);
        conf.setEnabled(true);
        // Accepting is possible only once. The test day and the age stay fixed until reset()
        // enables the date and the button again.
        accept.setEnabled(false);
        testDate.setEnabled(false);

        //enable and disable textfields according to the age and existent data
        for (int i = 0; i < TestLabel.SUBTESTS.length; i++) {

            //test anwendbar
            if (TestLabel.isCoreTest(age[0], i) || TestLabel.isSubstituteTest(age[0], i)) {

                // Only core or substitute subtests for the age in years become editable. All
                // others stay disabled and greyed.
                dataField[i].setEnabled(true);
                dataField[i].setEditable(true);

                calcButton[i].setEnabled(true);
                calcButton[i].setVisible(true);
                // The listener of an earlier activation is dropped, so a click opens one box.
                for (java.awt.event.ActionListener l : calcButton[i].getActionListeners()) {
                    calcButton[i].removeActionListener(l);
                }
                
                // This is a final copy of the loop index, because the anonymous listeners cannot
                // capture i.
                final int j = i;

                boolean init = false;

                //add documentfiltered and listener for additionalpoints
                if (age[0] > 6 && additionalPointsList.contains(j)) { //add dialog
                    
                    calcButton[i].addActionListener(new java.awt.event.ActionListener() {
                        @Override
                        public void actionPerformed(java.awt.event.ActionEvent e) {

                            // getMe() is passed because inside the listener "this" is the
                            // listener, not this panel.
                            CalculatorBox.getInstance(j, getMe(), isAdditionalPoint(j),
                                    dataField[j].getText()).display();

                        }
                    });

                    //range depends on whether the time is recorded
                    if (!isAdditionalPoint(j)) { //time for test

                        // With time recorded, the accepted range is the one for the person's age.
                        dataField[j].setDocument(new IntegerDocument(dataField[j], 3, TestLabel.getRange(age[0], j)));
                    } else if (age[0] < 7 || isAdditionalPoint(j)) { //without time
                        // Without time, the range for age 3 is used, as for the youngest group.
                        dataField[j].setDocument(new IntegerDocument(dataField[j], 3, TestLabel.getRange(3, j)));
                    }

                    init = true;
                } else if (!init) {

                    // All other applicable subtests get the range for the person's age and a
                    // calculator bound only to the field.
                    dataField[i].setDocument(new IntegerDocument(dataField[i], 3, TestLabel.getRange(age[0], j)));

                    calcButton[i].addActionListener(new java.awt.event.ActionListener() {

                        @Override
                        public void actionPerformed(java.awt.event.ActionEvent e) {
                            CalculatorBox.getInstance(dataField[j], j).display();
                        }
                    });
                }

                // The calculator stays hidden for subtests 6, 12 and 13, and for the time-scored
                // subtests below age 7.
                if (noBoxList.contains(i)) {

                    calcButton[i].setVisible(false);
                } else if (age[0] < 7 && additionalPointsList.contains(i)) {
                    calcButton[i].setVisible(false);
                }

                // set a tooltip on the textfields
                setTooltip(age[0], i);

                //schwarz, wenn Kerntest und blau wenn alternativer Subtest.
                if (TestLabel.isCoreTest(age[0], i)) {
                    dataLabel[i].setForeground(Color.black);
                } else {
                    dataLabel[i].setForeground(Color.BLUE); //blau wenn alternativer Subtest.
                }

            } else {
                dataField[i].setEnabled(false);
                calcButton[i].setVisible(false);
                calcButton[i].setEnabled(false);
                dataLabel[i].setForeground(Color.GRAY);
            }
        }

        String remark
                = "<html>Alter zum Testzeitpunkt: " + age[0]
                + " Jahre, " + age[1] + " Monate und " + age[2] + " Tage alt.<br>";

        //subtests without additional points
        if (age[0] > 6) {

            if (additionalPoints[0] || additionalPoints[1] || additionalPoints[2]) {

                remark += "Untertests ohne Zeitwert:<ul>";
                for (int i = 0; i < additionalPoints.length; i++) {

                    if (additionalPoints[i]) {

                        remark += "<li>" + TestLabel.SUBTESTS[additionalPointsList.get(i)] + "</li>";
                    }
                }
                remark += "</ul>";
            }
        }

        remarkLabel.setText(remark);

        //setting new focus traversal; only enabled fields are in the array
        ArrayList<Component> cList = new ArrayList<>();

        //add settings
        cList.add(testerField);
        cList.add(locationField);
        cList.add(conf);
        cList.add(scale);

        //add enabled testfields
        for (int i = 0; i < dataField.length; i++) {
            // Disabled subtest fields are left out, so tabbing skips subtests that don't apply to
            // this age.
            if (dataField[i].isEnabled()) {
                cList.add(dataField[i]);
            }
        }

        //finally add first field
        cList.add(testerField);

        //set components for focus traversal policy and activate cycling
        editor.setFocusCycleRoot(true);
        Component[] myFocusOrderList = new Component[cList.size() + 1];

        for (int i = 0; i < cList.size(); i++) {

            myFocusOrderList[i] = cList.get(i);

        }

        // The last slot repeats the first component, so traversal wraps back to the start.
        myFocusOrderList[cList.size()] = cList.get(0); //repeat loop
        //set focus traversal policy
        editor.setFocusTraversalPolicy(new MyFocusTraversalPolicy(myFocusOrderList));

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {

                testerField.requestFocus();
            }
        });
    }

    /**
     * Set tooltip on the textfields on mouseover.
     *
     * @param age Age of the testperson in years.
     * @param index Identifier of the subtest.
     */
    private void setTooltip(int age, int index) {

        String tmp = "";

        // Time-scored subtests list both ranges whatever the age, since the scoring mode can
        // change later.
        if (additionalPointsList.contains(index)) {

            tmp = "Untertest " + TestLabel.SUBTESTS[index]
                    + "\nWertebereich im Alter zwischen 3 und 6, sowie im Alter von 7 bis 18 ohne Zeitwert: 0 bis "
                    + TestLabel.getRange(3, index);

            tmp += "\nWertebereich im Alter von 7 bis 18 Jahren: 0 bis " + TestLabel.getRange(7, index);

        } else {
            tmp = "Untertest " + TestLabel.SUBTESTS[index] + "\nWertebereich: 0 bis "
                    + TestLabel.getRange(age, index);

        }

        if (TestLabel.isSubstituteTest(age, index)) {

            tmp += "\n\nDer Untertest ist in diesem Altersbereich kein Kerntest.";

        }

        // The text is copied into a variable that is never reassigned, because tmp is reassigned
        // and can't be captured by the listener.
        String explanation = tmp;

        dataField[index].removeMouseListener(helpListener[index]);
        dataField[index].addMouseListener(helpListener[index] = new java.awt.event.MouseAdapter() {

            @Override
            public void mouseEntered(java.awt.event.MouseEvent me) {

                helpArea.setText(explanation);
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent me) {
                helpArea.setText("");
            }
        });
    }

    /**
     * Returns the Panel back to the calling class.
     *
     * @return JPanel that can be added to some other container.
     */
    public JPanel getPanel() {
        return editor;
    }

    /**
     * Calculates the age. Shows a dialog if date is invalid.
     *
     * @return True if date could be taken and was valid, and false if date was not valid.
     *
     */
    private boolean calculateAge() {

        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

            String datum = dateFormat.format(testDate.getDate());

            String[] date = datum.split("\\.");

            // The formatted string is "dd.MM.yyyy", so after the split index 2 is the year, 1 the
            // month and 0 the day. For example, "05.03.2021" gives {2021, 3, 5}.
            testday[0] = Integer.valueOf(date[2]); //year
            testday[1] = Integer.valueOf(date[1]); //month
            testday[2] = Integer.valueOf(date[0]); //day

            // Only years 2010 to 2060 are accepted, as the dialog text says. A null date also ends
            // in this catch block, because formatting it throws.
            if ((testday[0] < 2010) || (testday[0] > 2060)) {
                throw new Exception();
            }
            if (testday[1] < 1 || testday[1] > 12) {
                throw new Exception();
            }
            if (testday[2] < 1 || testday[2] > 31) {
                throw new Exception();
            }
        } catch (Exception e) {
            // The date field is marked red to show where the input failed.
            testDate.setBackground(Color.red);
            JOptionPane.showMessageDialog(editor, "Bitte geben Sie ein gültiges Testdatum ein.\n"
                    + "Die Jahresangaben müssen zwischen 2010 und 2060 liegen.", "Datum fehlerhaft!",
                    JOptionPane.ERROR_MESSAGE);
            // On any failure both arrays go back to -1, so getData never returns a half-parsed day
            // or an earlier age.
            age[0] = -1;
            age[1] = -1;
            age[2] = -1;
            testday[0] = -1;
            testday[1] = -1;
            testday[2] = -1;
            return false;
        }
        try {
            // The calculator's exception message is shown directly to the user.
            age = AgeCalculator.computeAge(birth, testday);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(editor, e.getMessage(),
                    "Datum fehlerhaft!", JOptionPane.ERROR_MESSAGE);
            age[0] = -1;
            age[1] = -1;
            age[2] = -1;
            testday[0] = -1;
            testday[1] = -1;
            testday[2] = -1;
            return false;
        }
        //Warnung, wenn das Testdatum mehr als einen Tag in der Zukunft liegt.
        if (testDate.getDate().getTime() > System.currentTimeMillis() + 1000 * 60 * 60 * 24) {
            int r = JOptionPane.showConfirmDialog(testDate, "Das Testdatum liegt entsprechend der Uhr des Computers in der Zukunft.\n"
                    + "Möchten Sie dennoch weitermachen?", "Datumsangabe", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.ERROR_MESSAGE);
            // Only OK continues. On cancel or close, false is returned, but age and testday
            // keep the values just computed.
            if (r != JOptionPane.OK_OPTION) {
                return false;
            }
        }

        return true;
    }

    /**
     * Resets all text fields and disables them.
     *
     */
    public void reset() {

        testerField.setText("");
        locationField.setText("");
        conf.setSelectedIndex(0);
        scale.setSelectedIndex(0);
        // The date goes back to today and is editable again, so a new test day can be accepted.
        testDate.setDate(new Date());

        testerField.setEnabled(false);
        locationField.setEnabled(false);
        conf.setEnabled(false);
        scale.setEnabled(false);
        testDate.setEnabled(true);
        accept.setEnabled(true);

        for (int i = 0; i < dataField.length; i++) {
            dataLabel[i].setForeground(Color.GRAY);
            dataField[i].setText("");
            dataField[i].setEnabled(false);
            calcButton[i].setVisible(false);
            calcButton[i].setEnabled(false);
            dataField[i].validate();

        }

        age[0] = -1;
        age[1] = -1;
        age[2] = -1;
        testday[0] = -1;
        testday[1] = -1;
        testday[2] = -1;
        Arrays.fill(additionalPoints, false);
        editor.revalidate();

    }

    /**
     * Sets the selectable date range of the testday field and creates the help texts shown on mouseover.
     *
     */
    private void generateTooltips() {

        // The selectable range runs from the third birthday to birth plus 18 years, 11 months and
        // 30 days. For a birth on {2015, 4, 10}, the earliest day is {2018, 4, 10}.
        int[] maxDate = AgeCalculator.addTime(birth, new int[]{18, 11, 30});
        int[] minDate = {birth[0] + 3, birth[1], birth[2]};

        // GregorianCalendar months are zero-based, hence the -1 on the stored 1-based month.
        testDate.setSelectableDateRange(new java.util.Date(new GregorianCalendar(minDate[0],
                minDate[1] - 1, minDate[2]).getTimeInMillis()),
                new java.util.Date(
                        new GregorianCalendar(maxDate[0],
                                maxDate[1] - 1, maxDate[2]).getTimeInMillis()));

        accept.setToolTipText("Eingabe des Testdatums im Format tt.mm.jjjj");
        accept.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseEntered(java.awt.event.MouseEvent me) {

                helpArea.setText("Bitte geben Sie das Testdatum im Format tt.mm.jjjj an. Die Testperson wurde am "
                        + AgeCalculator.getFormattedDate(birth) + " geboren. Das Testdatum muss aus diesem Grund "
                        + "zwischen dem " + AgeCalculator.getFormattedDate(minDate) + " und dem "
                        + AgeCalculator.getFormattedDate(maxDate) + " liegen.");
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent me) {
                helpArea.setText("");
            }
        });

        testerField.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseEntered(java.awt.event.MouseEvent me) {

                helpArea.setText(
                        "Sie können hier den Namen der Person eingeben, die den Test durchgeführt hat.");
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent me) {
                helpArea.setText("");
            }
        });

        locationField.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseEntered(java.awt.event.MouseEvent me) {

                helpArea.setText(
                        "Sie können hier den Namen der Schule eingeben, die die Testperson besucht.");
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent me) {
                helpArea.setText("");
            }
        });

        conf.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseEntered(java.awt.event.MouseEvent me) {

                helpArea.setText("Wahl der Sicherheitswahrscheinlichkeit für die Berechnung der Konfidenzintervalle");
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent me) {
                helpArea.setText("");
            }
        });

        scale.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseEntered(java.awt.event.MouseEvent me) {

                helpArea.setText(
                        "Auswahl des zugrunde gelegten Intelligenzmodells:\n\n"
                        + "FKI: Fluid-Kristallin Index\n"
                        + "(basierend auf dem CHC-Modell)\n\n"
                        + "IVI: Intellektueller Verarbeitungsindex\n"
                        + "(basierend auf dem Modell von Luria)\n\n"
                        + "SFI: Sprachfrei Index");
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent me) {
                helpArea.setText("");
            }
        });
    }

    /**
     * Returns this instance. Used in inner listeners.
     */
    private SubtestData getMe() {
        return this;
    }

    /**
     * Returns the value of the boolean whether a subtest is declared as time-depending or not. For not-time-depending
     * subtests, the index value must be equal to 3, 11 or 14.
     *
     * @param index Index of the subtest.
     */
    private boolean isAdditionalPoint(int index) {

        // Subtests other than 3, 11 and 14 always count as scored with time.
        if (index == 3) {

            return additionalPoints[0];
        } else if (index == 11) {
            return additionalPoints[1];
        } else if (index == 14) {
            return additionalPoints[2];
        }

        //Everything else
        return false;
    }

    /**
     * Sets the time-depending subtests to true or false. The index of the subtest must be equal to 3, 11 or 14.
     *
     * @param index Index of the testvalue.
     * @param point True if points are awarded without time dependence.
     * @param text Testvalue of the subtest.
     */
    public void setAdditionalPoint(int index, boolean point, String text) {

        // Only subtests 3, 11 and 14 have a time mode. Any other index does nothing.
        if (!additionalPointsList.contains(index)) {
            return;
        }

        if (point) {
            dataField[index].setDocument(new IntegerDocument(dataField[index], 3, TestLabel.getRange(3, index)));
            dataField[index].setToolTipText("Untertest " + TestLabel.SUBTESTS[index] + "; Wertebereich: "
                    + TestLabel.getRange(3, index));
        } else {
            dataField[index].setDocument(new IntegerDocument(dataField[index], 3, TestLabel.getRange(7, index)));
            dataField[index].setToolTipText("Untertest " + TestLabel.SUBTESTS[index] + "; Wertebereich: "
                    + TestLabel.getRange(7, index));
        }

        // The text is set again because the new document starts empty.
        dataField[index].setText(text);

        //change boolean
        if (index == 3) {
            additionalPoints[0] = point;
        } else if (index == 11) {
            additionalPoints[1] = point;
        } else if (index == 14) {
            additionalPoints[2] = point;
        }

        //Add remarks
        String remark
                = "<html>Alter zum Testzeitpunkt: " + age[0]
                + " Jahre, " + age[1] + " Monate und " + age[2] + " Tage alt.<br>";

        if (additionalPoints[0] || additionalPoints[1] || additionalPoints[2]) {

            remark += "Untertests ohne Zeitwert:<ul>";
            for (int i = 0; i < additionalPoints.length; i++) {

                if (additionalPoints[i]) {

                    remark += "<li>" + TestLabel.SUBTESTS[additionalPointsList.get(i)] + "</li>";
                }
            }
            remark += "</ul>";
            // When no flag is set, the label is cleared entirely, including the age line.
            remarkLabel.setText(remark);
        } else {
            remarkLabel.setText("");
        }
    }

    /**
     * The index must lie in 0 to SUBTESTS.length - 1, otherwise the array access throws.
     */
    public JTextField getTextField(int index) {
        return this.dataField[index];
    }
}
