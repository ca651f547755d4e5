package de.valmevel.kabc2.computation;

/**
 * Date arithmetic on {year, month, day} int arrays, treating every month as 30 days.
 */
public class AgeCalculator 
{
	
	/**
	 * Adds a time interval (ymd) to a date (ymd)
	 */
	public static int[] addTime(int[] birth,int[] time)
	{
	    // Copies birth so the caller's array stays unchanged. Day and month overflow are each
	    // carried at most once. Example: {2010,11,25} + {0,1,10} gives {2010,12,35}, then
	    // {2011,13,5}, then {2011,1,5}.
	    int[] target = new int[]{birth[0],birth[1],birth[2]};
	    target[0] += time[0];
	    target[1] += time[1];
	    target[2] += time[2];
	    if (target[2]>30)
	    {
	        target[2] -= 30;
	        target[1]++;
	    }
	    if (target[1]>12)
	    {
	        target[1] -= 12;
	        target[0]++;
	    }
	    return target;
	}
	
	/**
	 * Berechnet das Alter eines Probanden (in Jahren, Monaten und Tagen) zu einem gegebenen Datum.
	 * Das berechnete Alter wird auf den Normbereich des K-ABC2
	 * (Alter zwischen 3 und 18 Jahren) &uuml;berpr&uuml;ft.
	 * @param birthday Array mit drei Inhalten (<tt>yyyy,mm,dd</tt>) mit dem 
	 * Geburtsdatum des Probanden. Speziell die Gruppe <tt>yyyy</tt> muss als vollst&auml;ndige 
	 * Jahreszahl angegeben werden (also 2001 und nicht schlicht 1).
	 * @param testday Array mit drei Inhalten (<code>yyyy,mm,dd</code>) mit dem 
	 * Durchf&uuml;hrungsdatum des Tests. F&uuml;r <tt>yyyy</tt> gilt das gleiche wie in 
	 * birthday erl&auml;utert.
	 * @return Alter als Array (Jahre, Monate, Tage)
	 * @throws DateException wenn das Alter au&szlig;erhalb des Normbereichs liegt
	 */
	public static int[] computeAge(int[] birthday, int[] testday) throws DateException 
	{
		int[] age = new int[3];
		for(int i=0;i<3;i++)age[i]=0;
		/*
		 * Achtung: um einfacher rechnen zu können, wird davon ausgegangen, dass
		 * jeder Monat 30 Tage hat.
		 */
		if(birthday[2]==31)birthday[2]=30;
		// These clamps write into the caller's arrays, so birthday and testday are changed by this
		// call.
		if(testday[2]==31)testday[2]=30;
		//gemeldetes Alter immer zum letzten Monat in Jahren:
		age[0] = testday[0]-birthday[0];
		/*
		 * normalerweise:
		 * wenn der Monat des Geburtstages hinter dem Monat des Testtages liegt,
		 * wird das Alter zwangsläufig auf dem letzten vollen Monat berechnet. Der Einfachheit 
		 * halber wird also das Jahr (bereits berechnet, ja. Aber müssen wir runterrechnen.)
		 * heruntergesetzt (natuerlich ganz ordnungsgemaess und rechensauber) und Monat vor
		 * Geburtstag als Monatdifferenz betrachtet):
		 */
		if(birthday[1]>testday[1])
		{
		    // Borrows a year when the birth month is later. Example: birthday {2010,11,15},
		    // testday {2017,3,10} gives 7 years, then 6 years 4 months. The day borrow below gives
		    // 25 days and 3 months, so the age is {6,3,25}.
		    age[1] = (testday[1]+12) - birthday[1];
		    age[0]--;
		}
		else
		{
		    age[1] = testday[1] - birthday[1];
		}
		//selbes für Tage:
		if(birthday[2]>testday[2])
		{
		    age[2] = (testday[2]+30) - birthday[2];
		    age[1]--;
		    if(age[1]<0)//Monatsunterlauf, muss noch ins Jahr übertragen werden.
		    {
		        age[1] = age[1]+12;
		        age[0]--;
		    }
		}
		else
		{
		    age[2] = testday[2] - birthday[2];
		}
		//test, ob das Alter im Definitionsbereich liegt:
		if(age[0]<3)
		{
			// Only full years are checked, so 2 years 11 months is rejected.
			throw new DateException("Das Alter der getesten Person liegt unter 3 Jahren. F\u00fcr diesen Bereich ist der K-ABC2 nicht normiert." +
					"\nDas berechnete Alter zum Testzeitpunkt betr\u00e4gt "+age[0]+" Jahre, " +
					""+age[1]+" Monate und "+age[2]+" Tage. Bitte \u00fcberpr\u00fcfen Sie die Datumsangaben.");
		}
		// 18 years plus any months and days still passes. Only 19 full years or more is rejected.
		if(age[0]>18)
		{
			throw new DateException("Das Alter der getesteten Person liegt oberhalb des Bereichs, f\u00fcr den der K-ABC2 normiert ist." +
					"\nDas berechnete Alter zum Testzeitpunkt betr\u00e4gt "+age[0]+" Jahre, " +
					""+age[1]+" Monate und "+age[2]+" Tage. Bitte \u00fcberpr\u00fcfen Sie die Datumsangaben.");
		}
		return age;
	}
	
	public static String getFormattedDate(int[] date)
	{
		return ""+date[2]+"."+date[1]+"."+date[0];
	}
}
