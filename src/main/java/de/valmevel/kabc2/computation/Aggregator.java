/*
 * Builds a tab-separated text table of every stored test session for a given list of person ids.
 * For each id it fetches the person and that person's sessions from whichever store
 * DatabaseConnector.getInstance currently selects. It then runs NormCalculator.normalize on each
 * session and writes one row of person fields, session fields and scores. Negative scores and
 * non-positive test ids leave their cell empty, but the tab is still written.
 */
package de.valmevel.kabc2.computation;

import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;

import java.text.DecimalFormat;

public class Aggregator 
{
	
    /**
     * Writes a header and one row per non-null session of each person id in personIds. Header and rows
     * must keep the same column order: 14 person and session columns, 18 raw/index pairs, five per
     * scale, then five for the total. Every cell's tab is written even when its value is omitted,
     * so all rows have the same column count.
     */
    public static String aggregate(long[] personIds)
    {
        // Label for the Skala column, indexed directly by session.getScale(), which must therefore
        // be 0, 1 or 2.
        String[] scale = {"FKI","IVI","SFI"};
        // Used only for percentiles. With the default locale's symbols, 84.127 becomes "84.13", or
        // "84,13" in a German locale.
        DecimalFormat df2 = new DecimalFormat("0.00");
        StringBuilder sb = new StringBuilder();
        sb.append("Vorname\tNachname\tGeburtsdatum\tID\tStra\u00dfe\tHausnummer\tPLZ\tOrt\tGeschlecht\tSonstige_Anmerkungen\tTestdatum\tTestleitung\tSchule\tSkala");
        // Header pairs are numbered from 1, while the row loop uses k from 0, so header pair i
        // holds subtest k = i-1.
        for(int i=1;i<=TestLabel.SUBTESTS.length;i++)
            sb.append("\tUntertest"+i+"\tIndexwert"+i);
        for(int i=0;i<TestLabel.SCALE.length;i++)
            sb.append("\t"+TestLabel.SCALE[i]+"_Summe\t"+TestLabel.SCALE[i]+"_Indexwert\t"+TestLabel.SCALE[i]+"_PR\t"+TestLabel.SCALE[i]+"_ConfMin\t"+TestLabel.SCALE[i]+"_ConfMax");
        sb.append("\tGesamt_Summe\tGesamt_Standardwert\tGesamt_PR\tGesamt_ConfMin\tGesamt_ConfMax\n");
    	for(int i=0;i<personIds.length;i++)
    	{
    	    // Both lookups call getInstance, so they read from the store that is selected at that
    	    // moment.
    	    Person person = DatabaseConnector.getInstance().getPerson(personIds[i]);
    		TestSession[] session = DatabaseConnector.getInstance().getTestSessions(personIds[i]);
    		for(int j=0;j<session.length;j++)
    		{
    		    // The session array may contain null slots. These are skipped, so they produce no
    		    // row.
    		    if(session[j]==null)continue;
    		    // Runs on each session before any of its values are read below.
    		    NormCalculator.normalize(session[j]);
    			sb.append(person.getFirstName()+"\t");
    			sb.append(person.getLastName()+"\t");
    			sb.append(person.getBirthDayString()+"\t");
    			// Only a positive test id is written. For 0 or a negative id the cell stays empty,
    			// followed by its tab.
    			if(person.getTestID()>0)sb.append(person.getTestID());
    			sb.append("\t");
    			sb.append(person.getStreet()+"\t");
    			sb.append(person.getStreetNumber()+"\t");
    			sb.append(person.getPlz()+"\t");
    			sb.append(person.getDomicile()+"\t");
    			// getSex() is used directly as an index into the label array.
    			sb.append(TestLabel.SEX_ADJECTIVE[person.getSex()]+"\t");
    			// The free-text comment goes through replaceNonLatin, which drops tabs and line
    			// breaks, so a comment cannot shift columns or split the row.
    			sb.append(replaceNonLatin(person.getComment())+"\t");
    			sb.append(session[j].getTestDayLabel()+"\t");
    			sb.append(session[j].getTester()+"\t");
    			sb.append(session[j].getLocation()+"\t");
    			sb.append(scale[session[j].getScale()]);
    			for(int k=0;k<TestLabel.SUBTESTS.length;k++)
    			{
    				sb.append("\t");
    				// The value -1 or below means "no value". A 0 is still written, but -1 leaves
    				// the cell empty.
    				if(session[j].getRawData(k)>-1)sb.append(session[j].getRawData(k));
    				sb.append("\t");
    				if(session[j].getIndexData(k)>-1)sb.append(session[j].getIndexData(k));
    			}
    			for(int k=0;k<TestLabel.SCALE.length;k++)
    			{
    				sb.append("\t");
    				if(session[j].getSubIndex()[k].getSumm()>-1)sb.append(session[j].getSubIndex()[k].getSumm());
    				sb.append("\t");
    				if(session[j].getSubIndex()[k].getIndex()>-1)sb.append(session[j].getSubIndex()[k].getIndex());
    				sb.append("\t");
                    if(session[j].getSubIndex()[k].getPercentValue()>-1.0F)sb.append(df2.format(session[j].getSubIndex()[k].getPercentValue()));
                    sb.append("\t");
                    // The session's isConfidence90 flag decides which confidence bounds are
                    // exported, both per scale and for the total.
                    if(session[j].getSubIndex()[k].getConfidenceMin(session[j].isConfidence90())>-1.0F)sb.append(session[j].getSubIndex()[k].getConfidenceMin(session[j].isConfidence90()));
                    sb.append("\t");
                    if(session[j].getSubIndex()[k].getConfidenceMax(session[j].isConfidence90())>-1.0F)sb.append(session[j].getSubIndex()[k].getConfidenceMax(session[j].isConfidence90()));
    			}
    			// Five cells for the total index, in the same order as each scale block above.
    			sb.append("\t");
                if(session[j].getIndex().getSumm()>-1)sb.append(session[j].getIndex().getSumm());
                sb.append("\t");
                if(session[j].getIndex().getIndex()>-1)sb.append(session[j].getIndex().getIndex());
                sb.append("\t");
                if(session[j].getIndex().getPercentValue()>-1.0F)sb.append(df2.format(session[j].getIndex().getPercentValue()));
                sb.append("\t");
                if(session[j].getIndex().getConfidenceMin(session[j].isConfidence90())>-1.0F)sb.append(session[j].getIndex().getConfidenceMin(session[j].isConfidence90()));
                sb.append("\t");
                if(session[j].getIndex().getConfidenceMax(session[j].isConfidence90())>-1.0F)sb.append(session[j].getIndex().getConfidenceMax(session[j].isConfidence90()));
    			sb.append("\n");
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Removes every character outside an allowed set: ASCII letters, listed accented Latin
     * letters, digits, space and , - ; & : = . ? ( ) ! / + % #. For example, "Notiz:\tok\n"
     * becomes "Notiz:ok".
     */
    public static String replaceNonLatin(String text)
    {
        return text.replaceAll("[^a-zA-Z\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df\u00e9\u00e8\u00ea\u00eb\u00f4\u00c9\u00c8\u00ca\u00cb\u00c7\u00c0\u00c1\u00c2\u00c5\u00c3\u00c6\u00e0\u00e1\u00e2\u00e6\u00e5\u00e3\u00e7\u00d4\u00d2\u00d3\u00d5\u00d8\u00f2\u00f3\u00f4\u00f5\u00f8\u0153\u00ec\u00ed\u00ee\u00cc\u00cd\u00ce\u00f9\u00fa\u00fb\u00d9\u00da\u00db\u00d1\u00f1,0-9-;&:=\\.\\?()! /\\+\\%\\-\\#]", "");
    }
}
