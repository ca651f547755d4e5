/*
 * Carries the results of one scale: score sum, index, two confidence intervals, display name and
 * color, status flags, a remark and several integer fields. Integer results start at -1, which the
 * methods read as "not available". The percentile and its modifier are computed on demand from the
 * index alone, so only setIndex changes them. Every field changes only through a constructor or
 * setter, and nothing checks the index against its interval bounds.
 */
package de.valmevel.kabc2.data;

import de.valmevel.tools.misc.CDF;

import java.awt.Color;

/**
 * Index value of a scale: score sum, index with its confidence intervals and the notes of its
 * computation. A value of -1 means "not available".
 *
 */
public class IndexValue {
	/**
	 * Name and color keep these defaults, an empty string and Color.GRAY, when the no-argument or
	 * six-argument constructor is used.
	 */
	private String name = "";
	private Color color = Color.GRAY;
	private int summ = -1;
	private int index = -1;
	private int confidenceMin90 = -1;
	private int confidenceMax90 = -1;
	private int confidenceMin95 = -1;
	private int confidenceMax95 = -1;
	private boolean failure = false;
	private boolean interpolated = false;
	private boolean interpretable = true;
	private String remark = "";
	/**
	 * Starts as an empty array, not null; getIndizes returns this same array object, so a caller
	 * that writes into it changes this value.
	 */
	private int[] indizes = new int[0];
	/**
	 * These five fields start at 0 and change only through their setters.
	 */
	private int valid = 0;
	private int zero = 0;
	private int notZero = 0;
	private int missing = 0;
	private int replacement = 0;

	public IndexValue() {
	}

	/**
	 * Sets only the six numbers; name, color, flags and the other fields keep their defaults.
	 */
	public IndexValue(int summ, int index, int min90, int max90, int min95, int max95) {
		this.summ = summ;
		this.index = index;
		this.confidenceMin90 = min90;
		this.confidenceMax90 = max90;
		this.confidenceMin95 = min95;
		this.confidenceMax95 = max95;
	}

	public IndexValue(String name, Color color) {
		this.name = name;
		this.color = color;
	}

	/**
	 * @return percentile of the index (M 100, SD 15) between 0.1 and 99.9, -1 without index
	 */
	public float getPercentValue() {
		// Any negative index, including the default -1, yields -1 instead of a percentile.
		if(index < 0) return -1;
		// The index becomes a z score, e.g. 130 gives (130 - 100) / 15 = 2.0. The CDF result times
		// 100 is clamped into 0.1 to 99.9, so extreme indices report a bound, and getModificator
		// tells which side was cut.
		return Math.min(99.9f, Math.max(0.1f, (float) (CDF.cdf((index - 100) / 15.0) * 100)));
	}

	/**
	 * @return 1 if the percentile lies above 99.9 ("über"), -1 if below 0.1 ("unter"), else 0
	 */
	public int getModificator() {
		if(index < 0) return 0;
		// Works on the unclamped value, unlike getPercentValue, so it can tell whether that clamp
		// applied.
		double pr = CDF.cdf((index - 100) / 15.0) * 100;
		if(pr > 99.9) return 1;
		if(pr < 0.1) return -1;
		return 0;
	}

	/**
	 * @param level 0 for the 90 % interval, 1 for the 95 % interval
	 */
	public int getConfidenceMin(int level) {
		// Any level other than 0, not only 1, selects the 95 % bound.
		return level == 0 ? confidenceMin90 : confidenceMin95;
	}

	/**
	 * @param level 0 for the 90 % interval, 1 for the 95 % interval
	 */
	public int getConfidenceMax(int level) {
		return level == 0 ? confidenceMax90 : confidenceMax95;
	}

	public int getConfidenceMin(boolean confidence90) {
		// true maps to level 0 (90 %), false maps to level 1 (95 %).
		return getConfidenceMin(confidence90 ? 0 : 1);
	}

	public int getConfidenceMax(boolean confidence90) {
		return getConfidenceMax(confidence90 ? 0 : 1);
	}

	public void setConfidenceMin90(int value) {
		this.confidenceMin90 = value;
	}

	public void setConfidenceMax90(int value) {
		this.confidenceMax90 = value;
	}

	public void setConfidenceMin95(int value) {
		this.confidenceMin95 = value;
	}

	public void setConfidenceMax95(int value) {
		this.confidenceMax95 = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getSumm() {
		return summ;
	}

	public void setSumm(int summ) {
		this.summ = summ;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isFailure() {
		return failure;
	}

	public void setFailure(boolean failure) {
		this.failure = failure;
	}

	public boolean isInterpolated() {
		return interpolated;
	}

	public void setInterpolated(boolean interpolated) {
		this.interpolated = interpolated;
	}

	public boolean isInterpretable() {
		return interpretable;
	}

	public void setInterpretable(boolean interpretable) {
		this.interpretable = interpretable;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int[] getIndizes() {
		return indizes;
	}

	public void setIndizes(int[] indizes) {
		this.indizes = indizes;
	}

	public int getValid() {
		return valid;
	}

	public void setValid(int valid) {
		this.valid = valid;
	}

	public int getZero() {
		return zero;
	}

	public void setZero(int zero) {
		this.zero = zero;
	}

	public void setNotZero(int notZero) {
		this.notZero = notZero;
	}

	public int getMissing() {
		return missing;
	}

	public void setMissing(int missing) {
		this.missing = missing;
	}

	public int getReplacement() {
		return replacement;
	}

	public void setReplacement(int replacement) {
		this.replacement = replacement;
	}
}
