package de.valmevel.kabc2.gui.normcalculator;

import java.util.TreeMap;

/**
 * Bewertungstexte des Normwertrechners: ein Text gilt fuer z-Werte ab seiner
 * Schwelle bis unter die naechsthoehere Schwelle; eine Schwelle ueber 0 gilt erst
 * fuer z-Werte ueber ihr, wie in TestLabel.getInterpretation.
 */
public class Evaluation {
	private final TreeMap<Double, String> texts = new TreeMap<Double, String>();

	/**
	 * @param threshold Schwelle, ab der (ueber 0: ueber der) der Text gilt
	 * @param text Bewertungstext (HTML)
	 */
	public void add(double threshold, String text) {
		texts.put(threshold, text);
	}

	/**
	 * @param z z-Wert
	 * @return Text der hoechsten Schwelle, die z erreicht (ueber 0: uebersteigt)
	 */
	public String getText(double z) {
		return (z > 0 ? texts.lowerEntry(z) : texts.floorEntry(z)).getValue();
	}
}
