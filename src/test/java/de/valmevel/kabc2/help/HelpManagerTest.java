/*
 * Checks that the combined map of HelpManager's JavaHelp set knows the ids "einleitung" and
 * "normwertrechner", the second being the string NormFrameTest passes to NormFrame.
 */
package de.valmevel.kabc2.help;

import static org.junit.Assert.assertTrue;

import javax.help.Map;

import org.junit.Test;

public class HelpManagerTest {

	@Test
	public void helpSetHoldsIds() throws Exception {
		Map map = HelpManager.getHelpSet().getCombinedMap();
		assertTrue(map.isValidID("einleitung", null));
		assertTrue(map.isValidID("normwertrechner", null));
	}
}
