/*
 * Pairs one person with an array of test sessions so both can be passed and serialized together.
 * The array is stored and returned as the same reference, without copying.
 */
package de.valmevel.kabc2.data;

import java.io.Serializable;

/**
 * DataContainer dient dem Austausch von Ergebnissen zwischen den Objekten und
 * dem DatabaseConnector
 * 
 */
public class DataContainer implements Serializable {
	private static final long serialVersionUID = -7269518806387507993L;
	private Person person;
	private TestSession[] session;

	public DataContainer(Person person, TestSession[] session) {
		setPerson(person);
		setSession(session);
	}

	public void setSession(TestSession[] session) {
		this.session = session;
	}

	public TestSession[] getSession() {
		return session;
	}

	/**
	 * Throws for an index outside the array or when no array was set.
	 */
	public TestSession getSession(int index) {
		return session[index];
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public Person getPerson() {
		return person;
	}
}
