package de.valmevel.kabc2.help;

import javax.help.HelpSet;
import javax.help.HelpSetException;

/**
 * Class that returns an instance of a help-set.
 *
 */
public class HelpManager {

	
	/**
	 * Return a new instance of a help set
	 * @return help set loaded from "helpset.hs"
	 * @throws HelpSetException
	 */
	public static HelpSet getHelpSet() throws HelpSetException {
		// The resource is resolved relative to this class's package, and a new HelpSet is built on
		// every call.
		return new HelpSet(null, HelpManager.class.getResource("helpset.hs"));
	}
}
