package de.valmevel.kabc2.gui.profile;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.PersonLabel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Utility class that creates a GUI-Panel for including various 
 * diagram drawing elements.
 * 
 * To change the type of diagram displayed a combo box is added that
 * offers PR/T-value/index diagram modes. A further combobox is used
 * to change between subtests and scala modes.
 * 
 *
 */
@SuppressWarnings({"unchecked"})
public class ChartManager{

    private final JComboBox personBox;
	// Indexed by the scaleBox selection: row 0 is used while no scale is chosen, row 1 for
	// subtests and row 2 for scale indices. After "---", the entries map in order to the chart
	// array.
	private final String[][] chartLabels = {{"---"},
			{"---","Wertpunkte","Prozentr\u00e4nge","T-Werte"},{"---","Standardwerte","Prozentr\u00e4nge","T-Werte"}}; 			
	private final JComboBox chartBox = new JComboBox(chartLabels[0]);
	private final JComboBox scaleBox = new JComboBox(new String[]{"---","Untertests","Skalenindices"});
	// The order must match the chartLabels entries: index 1 maps to chart[0], index 2 to chart[1],
	// index 3 to chart[2].
	private final AbstractChart[] chart = {new IndexChart(),new PRChart(),new TValueChart()};
	private final JLabel title = new JLabel("Profildiagramm");
	private final ChartPanel panel = new ChartPanel(null);

    /** The persons available for selection. */
    ArrayList<PersonLabel> names = DatabaseConnector.getInstance().getPersonLabels();
	
	/**
	 * Creates the panel object with FormLayout 
	 */
	public ChartManager(){
		//Sets the dropdown menus.
		String[] persons = new String[names.size()+1];
		// Entry 0 is a placeholder, so combo entry k belongs to names.get(k-1).
		persons[0] = "---";
		for (int i = 0; i < names.size(); i++) {
			persons[i+1] = new StringBuilder(String.valueOf(names.get(i).getFirstname())).append(" ").append(names.get(i).getLastname()).toString();
		}
		personBox = new JComboBox(persons);
		personBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				createChartPanel();
			}
		});
		
		chartBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				createChartPanel();
			}
		});
		// Refilling the box makes chartBox fire its own listener. Adding to the emptied box
		// selects "---", so changing the scale resets the chart type and clears the chart.
		scaleBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				int pos = chartBox.getSelectedIndex();
				chartBox.removeAllItems();
				for(int i=0;i<chartLabels[scaleBox.getSelectedIndex()].length;i++)
					chartBox.addItem(chartLabels[scaleBox.getSelectedIndex()][i]);
				createChartPanel();
			}
		});
		//Sets the title.
		title.setFont(new Font("Dialog", Font.BOLD, 28));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setBackground(Color.WHITE);
		
		//Adds the chart panel.
		createChartPanel();		
		panel.setBorder(BorderFactory.createEtchedBorder());
		// Above 1680 by 1050 the panel scales the drawn chart instead of laying it out larger.
		panel.setMaximumDrawHeight(1050);
		panel.setMaximumDrawWidth(1680);
	}

	/**
	 * Returns the panel object created by the constructor of this class.
	 * @return the panel object created by the constructor of this class.
	 */
	public JPanel getPanel() {
		CellConstraints cc = new CellConstraints();
		
		//Creates the form layout for the selection boxes.
		PanelBuilder boxBuilder = new PanelBuilder(new FormLayout(
				"pref, 3dlu, pref, 20dlu, pref, 3dlu, pref, 20dlu, pref, 3dlu, pref",
				"pref"));
		boxBuilder.addLabel("Name", cc.xy(1, 1, "right, center"));
		boxBuilder.add(personBox, cc.xy(3, 1, "left, center"));
		boxBuilder.addLabel("Skala", cc.xy(5, 1, "right, center"));
		boxBuilder.add(scaleBox, cc.xy(7, 1, "left, center"));
		boxBuilder.addLabel("Diagrammtyp", cc.xy(9, 1, "right, center"));
		boxBuilder.add(chartBox, cc.xy(11, 1, "left, center"));
		
		//Creates the main form layout.
		PanelBuilder pBuilder = new PanelBuilder(new FormLayout(
				"3dlu, pref:grow, 3dlu",
				"3dlu, pref, 15dlu, pref, 10dlu, fill:max(500px;p):grow, 3dlu"));
		pBuilder.add(title, cc.xy(2, 2, "center, center"));
		pBuilder.add(boxBuilder.getPanel(), cc.xy(2, 4, "center, center"));
		pBuilder.add(panel, cc.xy(2, 6, "fill, fill"));
		pBuilder.setDefaultDialogBorder();
        pBuilder.setAlignment(CellConstraints.CENTER,CellConstraints.CENTER);
		return pBuilder.getPanel();
	}

	/**
	 * Updates the chart displayed.
	 */
	private void createChartPanel(){
		JFreeChart diagram = null;			
		// Any box on "---" (index 0) or with no selection (-1) clears the displayed chart.
		if(personBox.getSelectedIndex() < 1 || chartBox.getSelectedIndex() < 1 
				||	scaleBox.getSelectedIndex() < 1)diagram = null;
		else{
			boolean scale = false;
			// Index 2 is "Skalenindices"; index 1 means subtests.
			if(scaleBox.getSelectedIndex() == 2){scale=true;}
			long id = names.get(personBox.getSelectedIndex()-1).getId();
			// Minus one skips the "---" entry; see the chart array order.
			int chartIndex = chartBox.getSelectedIndex()-1;			
			chart[chartIndex].setData(id);
			diagram = chart[chartIndex].getChart(scale);
		}
		panel.setChart(diagram);
		panel.setBorder(BorderFactory.createEtchedBorder());
		panel.setMaximumDrawHeight(1050);
		panel.setMaximumDrawWidth(1680);
		panel.repaint();
	}
}
