package de.valmevel.tools.misc;

/**
 * Standard normal distribution: cumulative distribution function and density.
 *
 */
public class CDF {

	/**
	 * Cumulative distribution function of the standard normal distribution,
	 * computed from the error function (Abramowitz/Stegun 7.1.26, error below 1.5e-7).
	 * @param z z score
	 * @return probability of a value below z
	 */
	public static double cdf(double z) {
		double x = Math.abs(z) / Math.sqrt(2);
		double t = 1 / (1 + 0.3275911 * x);
		double erf = 1 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741
				+ t * (-1.453152027 + t * 1.061405429)))) * Math.exp(-x * x);
		return z >= 0 ? 0.5 * (1 + erf) : 0.5 * (1 - erf);
	}

	/**
	 * Density of the standard normal distribution.
	 * @param z z score
	 * @return density at z
	 */
	public static double getDensity(double z) {
		return Math.exp(-z * z / 2) / Math.sqrt(2 * Math.PI);
	}
}
