package de.valmevel.kabc2.data;

/**
 * Kritische Differenzen und Häufigkeiten der Abweichungen eines Skalenindex vom Mittelwert der
 * Skalenindices (Platzhalterwerte, nicht die veröffentlichten Normen).
 */
public class DifferenceTable {
	/**
	 * Kritische Differenzen [Alter 4-6, 7-18][Skala FKI, IVI][Skala Gsm, Gv, Glr, Gf, Gc]; -1, wo
	 * die Skala nicht in den Gesamtwert eingeht.
	 */
	private static final float[][][] SIGNIFICANCE = {
		{ { 12, 12, 12, -1, 12 }, { 12, 12, 12, -1, -1 } },
		{ { 12, 12, 12, 12, 12 }, { 12, 12, 12, 12, -1 } } };
	/**
	 * Beträge der Differenz, ab denen sie seltener als 10 %, 5 % und 1 % auftritt.
	 */
	private static final float[] FREQUENCY_LIMIT = { 18, 22, 28 };
	private static final float[] FREQUENCY = { .1f, .05f, .01f };

	/**
	 * @return kritische Differenz, -1 wenn keine vorliegt
	 */
	public static float getSignificance(int age, int scale, int position) {
		return SIGNIFICANCE[age < 7 ? 0 : 1][scale][position];
	}

	public static boolean isSignificant(int age, int scale, int position, float difference) {
		float critical = getSignificance(age, scale, position);
		return critical > -1 && Math.abs(difference) >= critical;
	}

	/**
	 * @return .1f, .05f oder .01f, wenn die Differenz seltener als in 10 %, 5 % oder 1 % der Fälle
	 *         auftritt, sonst -1
	 */
	public static float getFrequency(int age, int scale, int position, float difference) {
		float frequency = -1;
		if (getSignificance(age, scale, position) > -1)
			for (int i = 0; i < FREQUENCY_LIMIT.length; i++)
				if (Math.abs(difference) >= FREQUENCY_LIMIT[i])
					frequency = FREQUENCY[i];
		return frequency;
	}
}
