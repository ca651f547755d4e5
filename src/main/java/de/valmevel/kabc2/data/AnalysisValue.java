/*
 * Serializable record of one analysis result: an index value with lower and upper bounds, flags
 * for normative and individual strength or weakness, a difference and a frequency. Numeric fields
 * use -1 to mean not set, and getSpan and setFrequence base their results on that convention.
 */
package de.valmevel.kabc2.data;

import java.io.Serializable;

public class AnalysisValue implements Serializable {
	private static final long serialVersionUID = -2285202311928882832L;

	private String name = "";
	/**
	 * -1 marks each numeric value as unset until a setter or the two-argument constructor supplies
	 * one.
	 */
	private int indexValue = -1;
	private int upperValue = -1;
	private int lowerValue = -1;
	private boolean interpretable = false;
	private boolean normativeStrength = false;
	private boolean normativeWeakness = false;
	private float difference = -1;
	private boolean individualStrength = false;
	private boolean individualWeakness = false;
	private float frequence = -1;
	private boolean seldom = false;

	public AnalysisValue(String name) {
		this.name = name;
	}

	public AnalysisValue(String name, int indexValue) {
		this.name = name;
		this.indexValue = indexValue;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndexValue() {
		return indexValue;
	}

	public void setIndexValue(int indexValue) {
		this.indexValue = indexValue;
	}

	public int getUpperValue() {
		return upperValue;
	}

	public void setUpperValue(int upperValue) {
		this.upperValue = upperValue;
	}

	public int getLowerValue() {
		return lowerValue;
	}

	public void setLowerValue(int lowerValue) {
		this.lowerValue = lowerValue;
	}

	public boolean isInterpretable() {
		return interpretable;
	}

	public void setInterpretable(boolean interpretable) {
		this.interpretable = interpretable;
	}

	public boolean isNormativeStrength() {
		return normativeStrength;
	}

	public void setNormativeStrength(boolean normativeStrength) {
		this.normativeStrength = normativeStrength;
	}

	public boolean isNormativeWeakness() {
		return normativeWeakness;
	}

	public void setNormativeWeakness(boolean normativeWeakness) {
		this.normativeWeakness = normativeWeakness;
	}

	public float getDifference() {
		return difference;
	}

	public void setDifference(float difference) {
		this.difference = difference;
	}

	public boolean isIndividualStrength() {
		return individualStrength;
	}

	public void setIndividualStrength(boolean individualStrength) {
		this.individualStrength = individualStrength;
	}

	public boolean isIndividualWeakness() {
		return individualWeakness;
	}

	public void setIndividualWeakness(boolean individualWeakness) {
		this.individualWeakness = individualWeakness;
	}

	public float getFrequence() {
		return frequence;
	}

	/**
	 * Any frequency above -1 sets seldom to true. Nothing in this class sets it back to false, so
	 * a later call with -1 leaves seldom true.
	 */
	public void setFrequence(float f) {
		this.frequence = f;
		if (f > -1)
			this.seldom = true;
	}

	/**
	 * Returns -1 when either bound is unset, otherwise their absolute distance; e.g. lower 85 and
	 * upper 100 give 15, whichever of the two is larger.
	 */
	public int getSpan() {
		if (getLowerValue() == -1 || getUpperValue() == -1) {
			return -1;
		}
		return Math.abs(getLowerValue() - getUpperValue());
	}

	/**
	 * Only setFrequence changes this flag.
	 */
	public boolean isSeldom() {
		return seldom;
	}

}
