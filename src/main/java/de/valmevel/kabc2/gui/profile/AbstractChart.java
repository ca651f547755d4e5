package de.valmevel.kabc2.gui.profile;

import de.valmevel.kabc2.data.TestSession;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

/**
 * Class defining the common structure of all diagram 
 * drawing classes of the program.
 * 
 * @see IndexChart
 * @see PRChart
 * @see TValueChart
 */

public abstract class AbstractChart {
	
	/**
	 * Negative means no person is set; every subclass's getChart returns null while it stays
	 * negative.
	 */
	long personid = -1;
	TestSession[] session;
	/**
	 * Sets the person whose test sessions are shown in the diagram.
	 *  
	 * @param personid Id of the person.
	 */
	public void setData(long personid){
		this.personid = personid;		
	}
	
	/**
	 * Overridden by each chart type; ChartManager calls this through an AbstractChart array, so
	 * the override is what runs.
	 */
	public JFreeChart getChart(boolean scale){
		return null;
	}
	
	
	/**
	 * Method that creates the chart GUI object using the dataset supplied.
	 * It also needs lower and upper bounds of the interesting subinterval
	 * of the range axis as well as the minimum/maximum value of the range axis.
	 * 
	 * @param dataset
	 * @param xaxis
	 * @param yaxis
	 * @param lowerbound1
	 * @param lowerbound2
	 * @param upperbound1
	 * @param upperbound2
	 * @param minimum
	 * @param maximum
	 * @return the created chart
	 */
	protected JFreeChart createChart(CategoryDataset dataset, String xaxis,String yaxis,
			float lowerbound1, float lowerbound2, float upperbound1, float upperbound2,
			float minimum, float maximum){
		
		// Must come before createBarChart, because the renderer built there takes the static
		// default painter at creation; this gives flat bars instead of gradients.
		BarRenderer.setDefaultBarPainter(new StandardBarPainter());
		
        JFreeChart chart = ChartFactory.createBarChart("", xaxis,
        		yaxis, dataset, PlotOrientation.VERTICAL,  
        		true, true, false);
        
        // A null paint leaves the chart background undrawn, so the surrounding panel shows
        // through.
        chart.setBackgroundPaint(null);
        
        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.lightGray);
        plot.setForegroundAlpha(0.85f);

        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setUpperMargin(0.15);
        // Fixes the axis to the given range, e.g. 39 to 161 for scale indices.
        rangeAxis.setRange(minimum,maximum);
        
              
        // Three adjacent bands: lowerbound1 to lowerbound2 is below average, lowerbound2 to
        // upperbound1 is average, upperbound1 to upperbound2 is above average. The bounds must
        // ascend, e.g. 70, 85, 115, 130.
        IntervalMarker target = new IntervalMarker(lowerbound1, lowerbound2);
        target.setLabelAnchor(RectangleAnchor.TOP_RIGHT);        
        target.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
        target.setPaint(new Color(150, 150, 255,50));
        target.setLabel("unterdurchschnittlich");
        plot.addRangeMarker(target, Layer.BACKGROUND);

        target = new IntervalMarker(lowerbound2, upperbound1);
        target.setLabelAnchor(RectangleAnchor.TOP_RIGHT);        
        target.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
        // The average band uses double the alpha (100 versus 50), so it stands out from the outer
        // bands.
        target.setPaint(new Color(150, 150, 255,100));
        target.setLabel("durchschnittlich");
        plot.addRangeMarker(target, Layer.BACKGROUND);
        
        
        target = new IntervalMarker(upperbound1, upperbound2);
        target.setLabelAnchor(RectangleAnchor.TOP_RIGHT);        
        target.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
        target.setPaint(new Color(150, 150, 255,50));
        target.setLabel("\u00fcberdurchschnittlich");
        plot.addRangeMarker(target, Layer.BACKGROUND);
        	    
        final BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(false);
        renderer.setItemMargin(0.10);
        renderer.setBaseItemLabelGenerator( new StandardCategoryItemLabelGenerator());
        renderer.setShadowVisible(false);
        BarRenderer.setDefaultBarPainter(new StandardBarPainter());
        plot.setRenderer(renderer);

        // Rotates the category labels of the domain axis.
        final CategoryAxis domainAxis = plot.getDomainAxis();
		// Tilts the labels up by PI/6, which is 30 degrees, so long names do not overlap.
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions
				.createUpRotationLabelPositions(Math.PI / 6.0));
        
        //Sets the legend of the diagram.
        LegendTitle legend = chart.getLegend();
        
        // The legend was requested in createBarChart; the check only guards against its absence.
        if(legend != null)
        	legend.setPosition(RectangleEdge.RIGHT);
   
        return chart;
	}

}
