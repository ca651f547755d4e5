// Stand-in for the data server's client library, written for this project.
package de.valmevel.networking.comm;

import java.io.Serializable;

/**
 * What a client shows the data server when it logs in. The stand-in server checks the test name
 * and the password; vendor and program name are not kept.
 */
public class Certificate implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String testName;
	private final String password;

	public Certificate(String vendor, String testName, String password, String programName) {
		this.testName = testName;
		this.password = password;
	}

	public String getTestName() {
		return testName;
	}

	public String getPassword() {
		return password;
	}
}
