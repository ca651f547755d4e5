/*
 * Checked exception for date problems; the no-argument constructor supplies a default German
 * message.
 */
package de.valmevel.kabc2.computation;

public class DateException extends Exception
{

	private static final long serialVersionUID = 1L;
	
	public DateException()
	{
		super("Es liegt ein Fehler in den Datumsangaben vor. Bitte \u00fcberpr\u00fcfen Sie die Angaben.");
	}
	
	public DateException(String s)
	{
		super(s);
	}

}
