package de.valmevel.kabc2.data;

/**
 * Short description of a person for lists.
 *
 */
public class PersonLabel {
	private long id;
	private String firstname;
	private String lastname;
	/**
	 * Birthday as "day.month.year"
	 */
	private String birthday;

	public PersonLabel(long id, String firstname, String lastname, String birthday) {
		this.id = id;
		this.firstname = firstname;
		this.lastname = lastname;
		this.birthday = birthday;
	}

	public long getId() {
		return id;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getBirthday() {
		return birthday;
	}

	/**
	 * @return first and last name
	 */
	public String getLabel() {
		return firstname + " " + lastname;
	}
}
