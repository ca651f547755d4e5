/*
 * Plots percentile ranks for each test session of the chosen person, one bar series per session,
 * keyed by its test-day label. Each session is loaded and normalized first. Scale mode reads the
 * stored percent values of the sub-indices and of the overall index. Subtest mode computes a
 * percentile from the index data itself. Any value of -1 or lower becomes null, which leaves that
 * bar blank.
 */
package de.valmevel.kabc2.gui.profile;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.computation.NormCalculator;
import de.valmevel.kabc2.data.IndexValue;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.tools.misc.CDF;

import org.jfree.chart.JFreeChart;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Gives an overview over the actual percentile ranks.
 * 
 *
 */
public class PRChart extends AbstractChart implements ChartCall{


	public PRChart(){}

	public JFreeChart getChart(boolean scale){
		if(personid < 0)return null;
		
		String xaxis = "Subtest";
		String yaxis = "Prozentrang";		
		if(scale){
			xaxis = "Skala";
		}
		// Both modes share bands at 2–16, 16–84 and 84–98 on a fixed axis from 0 to 100.
		return createChart(createDataSet(scale), xaxis, yaxis,
				2.0f,16.0f,84.0f,98.0f,0.0f,100.0f);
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
			NormCalculator.normalize(session[i]);
			series[i]= session[i].getTestDayLabel();			
			if(scale){
				IndexValue[] iv = session[i].getSubIndex();
				float[] values = new float[iv.length+1];
				for(int j=0;j<iv.length;j++){
					try{values[j] = iv[j].getPercentValue();}
					catch(Exception ex){
					}
				}
				if(session[i].getIndex() != null && !session[i].getIndex().isFailure())
						values[values.length-1] = session[i].getIndex().getPercentValue();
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
			else{
				int[] values = session[i].getIndexData();
				for (int j = 0; j < category.length; j++){
					if(values[j] > -1){
						// The subtest value becomes a z-score with mean 10 and spread 3 before it
						// is passed to CDF.cdf and multiplied by 100. For example, a value of 13
						// gives z = 1.
						float data = (float) CDF.cdf((values[j]-10f)/3f)*100f;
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
