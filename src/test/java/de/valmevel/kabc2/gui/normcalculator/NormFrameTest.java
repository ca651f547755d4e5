/*
 * Checks Evaluation's text bands and NormFrame's conversion between its fields. evaluation adds
 * bands with lower limits from 2 down to negative infinity. evaluationLimits shows that each limit
 * is exclusive: a value above a limit gets that band's text, and a value equal to it falls into
 * the band below. conversion types a value into one field on the event thread and reads the values
 * NormFrame derives in the other fields.
 */
package de.valmevel.kabc2.gui.normcalculator;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class NormFrameTest {

	private static Evaluation evaluation() {
		Evaluation evaluation = new Evaluation();
		evaluation.add(2, "weit über");
		evaluation.add(1, "über");
		evaluation.add(-1, "durchschnittlich");
		evaluation.add(-2, "unter");
		evaluation.add(-5, "weit unter");
		evaluation.add(Double.NEGATIVE_INFINITY, "sehr niedrig");
		return evaluation;
	}

	@Test
	public void evaluationLimits() {
		Evaluation evaluation = evaluation();
		// 2.01 is above 2, so it gets "weit über"; 2 itself only gets "über".
		assertEquals("weit über", evaluation.getText(2.01));
		assertEquals("über", evaluation.getText(2));
		assertEquals("über", evaluation.getText(1.01));
		assertEquals("durchschnittlich", evaluation.getText(1));
		assertEquals("durchschnittlich", evaluation.getText(-1));
		assertEquals("unter", evaluation.getText(-1.01));
		assertEquals("weit unter", evaluation.getText(-5));
		assertEquals("sehr niedrig", evaluation.getText(-5.01));
	}

	@Test
	public void conversion() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				NormFrame frame = new NormFrame(evaluation(), "normwertrechner", "", "Test", -1, 1);
				Component[] all = frame.getContentPane().getComponents();
				// The fields are taken in content pane order, so the indexes below depend on the
				// frame's layout.
				JTextField[] fields = Arrays.stream(all).filter(c -> c instanceof JTextField).toArray(JTextField[]::new);
				// All four values follow from one z of 2. 130 is 2 SD above 100 with an SD of 15;
				// 16 is 10 + 2·3, 70 is 50 + 2·10, and 97.7 is the normal percentile of 2.
				fields[1].setText("130");
				assertEquals(16, number(fields[0].getText()), 0);
				assertEquals(70, number(fields[2].getText()), 0);
				assertEquals(97.7, number(fields[3].getText()), 0.05);
				assertEquals(2, number(fields[4].getText()), 0);
				// The rating label is found by its current text; z = 2 lies in the "über" band
				// because 2 is not above 2.
				JLabel rating = (JLabel) Arrays.stream(all)
					.filter(c -> c instanceof JLabel && "über".equals(((JLabel) c).getText())).findFirst().get();

				// 45 in the third field gives z = (45 − 50) / 10 = −0.5, which lies in the band
				// from −1 to 1.
				fields[2].setText("45");
				assertEquals(-0.5, number(fields[4].getText()), 0);
				assertEquals("durchschnittlich", rating.getText());

				// The percentile field accepts a comma as the decimal separator, and 97.72
				// converts back to about 130.
				fields[3].setText("97,72");
				assertEquals(130, number(fields[1].getText()), 0.05);

				// Text that is not a number clears every other field and the rating.
				fields[1].setText("a");
				for (int i : new int[] {0, 2, 3, 4})
					assertEquals("", fields[i].getText());
				assertEquals("", rating.getText());
				frame.dispose();
			}
		});
	}

	/**
	 * Accepts either a comma or a dot as the decimal separator.
	 */
	private static double number(String text) {
		return Double.parseDouble(text.replace(',', '.'));
	}
}
