package de.valmevel.tools.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CDFTest {

	@Test
	public void standardNormalValues() {
		assertEquals(0.5, CDF.cdf(0), 1e-6);
		assertEquals(0.97725, CDF.cdf(2), 1e-4);
		assertEquals(0.15866, CDF.cdf(-1), 1e-4);
		assertEquals(1, CDF.cdf(1) + CDF.cdf(-1), 1e-9);
		assertEquals(0.398942, CDF.getDensity(0), 1e-6);
		assertEquals(0.241971, CDF.getDensity(-1), 1e-6);
	}
}
