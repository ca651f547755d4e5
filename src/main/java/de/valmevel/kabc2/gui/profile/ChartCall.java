package de.valmevel.kabc2.gui.profile;

import org.jfree.chart.JFreeChart;

/**
 * Utility class to interface all chart-classes for the KABC profil.
 * 
 *
 */
public interface ChartCall {

    /**
     * Sets the person whose test sessions are shown in the diagram.
     *
     * @param personid Id of the person.
     */
    public void setData(long personid);
    
	/**
	 * Returns a JFreeChart object or null if no person is set.
	 * @param scale true for the scale indices, false for the subtests
	 * @return a JFreeChart object or null if no person is set
	 */
	public JFreeChart getChart(boolean scale);
	
}
