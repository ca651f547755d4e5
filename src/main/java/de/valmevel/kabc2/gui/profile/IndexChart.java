/*
 * Builds the raw-value bar chart for the chosen person. It loads that person's test sessions from
 * the database, normalizes each one, and adds one bar series per session, keyed by its test-day
 * label. In subtest mode each category takes the session's index data. In scale mode each category
 * takes a sub-index value, and the overall index fills the last category. Any value of -1 or lower
 * is stored as null, which leaves that bar blank.
 */
package de.valmevel.kabc2.gui.profile;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.computation.NormCalculator;
import de.valmevel.kabc2.data.IndexValue;
import de.valmevel.kabc2.data.TestLabel;

import org.jfree.chart.JFreeChart;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Gives an overview over the actual raw score values or scale indices.
 *
 *
 */
public class IndexChart extends AbstractChart implements ChartCall{

	public IndexChart(){}

	public JFreeChart getChart(boolean scale){
		// personid stays at -1 until setData is called, so no chart is built before a person is
		// chosen.
		if(personid < 0)return null;
		String xaxis = "Untertest";
		String yaxis = "Wertpunkte";

		if(scale){
			xaxis = "Skala";
			yaxis = "Standardwerte";
			// Scale indices get bands at 70–85, 85–115 and 115–130 on an axis from 39 to 161.
			// Subtest values get bands at 4–7, 7–13 and 13–16 on an axis from 1 to 19.
			return createChart(createDataSet(scale), xaxis, yaxis,
				70.0f,85.0f,115.0f,130.0f,39.0f,161.0f);
		}
		else return createChart(createDataSet(scale), xaxis, yaxis,
				4.0f,7.0f,13.0f,16.0f,1.0f,19.0f);
		
	}

	private CategoryDataset createDataSet(boolean scale) {	
		//Gets all test sessions and normalizes them.
		session = DatabaseConnector.getInstance().getTestSessions(personid);
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		String[] category;
		if(scale)category = TestLabel.SCALE_PLUS;
		else category = TestLabel.SUBTESTS;

		// row keys...
		String[] series = new String[session.length];
		for (int i = 0; i < series.length; i++){
			series[i]= session[i].getTestDayLabel();
			NormCalculator.normalize(session[i]);

		if(scale){
			IndexValue[] iv = session[i].getSubIndex();
			// The extra slot holds the overall index, which goes under the last label of
			// TestLabel.SCALE_PLUS.
			float[] values = new float[iv.length+1];
			for(int j=0;j<iv.length;j++){
				try{values[j] = iv[j].getIndex();}
				catch(Exception ex){
				}
			}
			if(session[i].getIndex() != null && !session[i].getIndex().isFailure())
					values[values.length-1] = session[i].getIndex().getIndex();
			else values[values.length-1] = -1;
			//The index diagram.
			for (int j = 0; j < values.length; j++){
				if(values[j] > -1)
					dataset.addValue(values[j], series[i], category[j]);
				else dataset.addValue(null,series[i], category[j]);
			}
			// A null value under the empty key leaves a blank category after the real ones.
			dataset.addValue(null,series[i],"");
		}

		//The subtest diagram.
		else{
			int[] values = session[i].getIndexData();
			for (int j = 0; j < category.length; j++){
				if(values[j] > -1)
					dataset.addValue(values[j], series[i], category[j]);
				else dataset.addValue(null,series[i], category[j]);
			}
			dataset.addValue(null,series[i],"");
		}//IF ... ELSE.
		}//FOR series i

		return dataset;
	}//Method createDataSet(boolean scale).


}
