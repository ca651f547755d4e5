/*
 * Serializable record of one tested person with a default for every field: id and test ID -1,
 * postal code 0, empty strings and a birthday of {0, 0, 0}. Getters return the stored objects
 * themselves, so the birthday array handed out is the one the person keeps.
 */
package de.valmevel.kabc2.data;

import java.io.Serializable;

/**
 * Personal data of a tested person.
 *
 */
public class Person implements Serializable {
	/**
	 * Changing this value makes Person objects serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 2961375904153380547L;
	/**
	 * PersonAdministration treats -1 as a person not yet stored and inserts it on save.
	 */
	private long id = -1;
	private String firstName = "";
	private String lastName = "";
	/**
	 * Birthday as {year, month, day}
	 */
	private int[] birthDay = new int[3];
	private String comment = "";
	/**
	 * 0 unknown, 1 male, 2 female (index of TestLabel.SEX_ADJECTIVE)
	 */
	private int sex = 0;
	private String street = "";
	private String streetNumber = "";
	/**
	 * PersonAdministration shows 0 as an empty field and shows other values padded to five digits.
	 */
	private int plz = 0;
	private String domicile = "";
	/**
	 * Test ID, -1 if there is none
	 */
	private int testID = -1;
	/**
	 * Time of the last change in milliseconds
	 */
	private long modification = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return first and last name
	 */
	public String getName() {
		// Always inserts one space, so two empty names give a single space.
		return firstName + " " + lastName;
	}

	public int[] getBirthDay() {
		return birthDay;
	}

	/**
	 * @param index 0 year, 1 month, 2 day
	 */
	public int getBirthDay(int index) {
		// Throws ArrayIndexOutOfBoundsException for an index outside the array, which is 0 to 2
		// for the default.
		return birthDay[index];
	}

	public void setBirthDay(int[] birthDay) {
		this.birthDay = birthDay;
	}

	/**
	 * @return birthday as "day.month.year"
	 */
	public String getBirthDayString() {
		// Needs at least three entries. The month is the 1-based value that PersonAdministration
		// stores, e.g. {2010, 3, 7} gives "7.3.2010", and the default gives "0.0.0".
		return birthDay[2] + "." + birthDay[1] + "." + birthDay[0];
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public int getPlz() {
		return plz;
	}

	public void setPlz(int plz) {
		this.plz = plz;
	}

	public String getDomicile() {
		return domicile;
	}

	public void setDomicile(String domicile) {
		this.domicile = domicile;
	}

	public int getTestID() {
		return testID;
	}

	public void setTestID(int testID) {
		this.testID = testID;
	}

	public long getModification() {
		return modification;
	}

	public void setModification(long modification) {
		this.modification = modification;
	}
}
