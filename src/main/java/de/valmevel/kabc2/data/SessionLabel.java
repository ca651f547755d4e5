package de.valmevel.kabc2.data;

/**
 * Short description of a test session for lists.
 *
 */
public class SessionLabel {
	private long sessionID;
	private long personID;
	private int year;
	private int month;
	private int day;

	public SessionLabel(long sessionID, long personID, int year, int month, int day) {
		this.sessionID = sessionID;
		this.personID = personID;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public long getSessionID() {
		return sessionID;
	}

	/**
	 * @return the test date as "Testung vom day.month.year"
	 */
	public String getLabel() {
		return "Testung vom " + day + "." + month + "." + year;
	}
}
