/*
 * Plots T-values for each test session of the chosen person, one bar series per session, keyed by
 * its test-day label. Each session is loaded and normalized. Its index values, or its subtest
 * values, are then rescaled to mean 50 and spread 10. A -1 or lower marks a missing value, and
 * that bar is left blank.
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
 * Gives an overview over the actual T-values.
 * 
 *
 */
public class TValueChart extends AbstractChart implements ChartCall{


	public TValueChart(){}

	public JFreeChart getChart(boolean scale){
		if(personid < 0)return null;
		String xaxis = "Subtest";
		String yaxis = "T-Werte";

		if(scale){
			xaxis = "Skala";
		}
		// Both modes share bands at 30–40, 40–60 and 60–70 on an axis from 10 to 90.
		return createChart(createDataSet(scale), xaxis, yaxis,
				30.0f,40.0f,60.0f,70.0f,10.0f,90.0f);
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
				float[] values = new float[iv.length+1];
				for(int j=0;j<iv.length;j++){
					try{
						// Index values with mean 100 and spread 15 map to T = (x - 100) / 15 * 10
						// + 50, so 115 gives 60. A missing index of -1 or lower stays -1 rather
						// than being rescaled.
						if(iv[j].getIndex() > -1)values[j] = ((iv[j].getIndex()-100f)/15f)*10f + 50f;
						else values[j] = -1f;
					}
					catch(Exception ex){
					}
				}
				if(session[i].getIndex() != null && !session[i].getIndex().isFailure())
						values[values.length-1] = ((session[i].getIndex().getIndex()-100f)/15f)*10f + 50f;
				else values[values.length-1] = -1;
				//The index diagram.
				for (int j = 0; j < values.length; j++){
					if(values[j] > -1)
						dataset.addValue(values[j], series[i], category[j]);
					else dataset.addValue(null,series[i], category[j]);
				}
				dataset.addValue(null,series[i],"");
			}
			else{
				int[] values = session[i].getIndexData();
				for (int j = 0; j < category.length; j++){
					if(values[j] > -1){
						// Subtest values use mean 10 and spread 3 instead, so 13 gives (13 - 10) /
						// 3 * 10 + 50 = 60.
						float data = ((values[j]-10f)/3f)*10f + 50f;
						dataset.addValue(data, series[i], category[j]);
					}
					else dataset.addValue(null,series[i], category[j]);
				}
				dataset.addValue(null,series[i],"");
			}//IF ... ELSE.


		}//FOR series i
		return dataset;
	}


}
