package de.valmevel.kabc2.gui.normcalculator;

import java.util.TreeMap;

/**
 * Bewertungstexte des Normwertrechners: ein Text gilt fuer z-Werte ab seiner
 * Schwelle (einschliesslich) bis unter die naechsthoehere Schwelle.
 */
public class Evaluation {
	private final TreeMap<Double, String> texts = new TreeMap<Double, String>();

	/**
	 * @param threshold kleinster z-Wert, fuer den der Text gilt
	 * @param text Bewertungstext (HTML)
	 */
	public void add(double threshold, String text) {
		texts.put(threshold, text);
	}

	/**
	 * @param z z-Wert
	 * @return Text der hoechsten Schwelle, die z erreicht
	 */
	public String getText(double z) {
		return texts.floorEntry(z).getValue();
	}
}
