/*
 * Scores one test session: it loads subtest norm tables, computes the person's age, converts raw
 * subtest scores into scaled scores and percentiles, and combines them into scale indexes and one
 * total index. Replacement, interpolation and zero-score counts decide whether each index may be
 * interpreted. For scales 0 and 1 it then builds filtered views of the scale indexes, judges the
 * total index, derives a recall value and marks strengths and weaknesses. The norm table and
 * recall map are static and filled lazily by initializeNorms, which normalize calls first. Each
 * later step reads what the earlier one stored in the session, so the order in normalize must be
 * kept.
 */
package de.valmevel.kabc2.computation;

import de.valmevel.kabc2.KABC2;
import de.valmevel.kabc2.data.AnalysisValue;
import de.valmevel.kabc2.data.CompetenceScaleTable;
import de.valmevel.kabc2.data.DifferenceTable;
import de.valmevel.kabc2.data.IndexValue;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.SubtestTable;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.tools.misc.CDF;

import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * Has only static members and keeps no per-call state; everything computed is written into the
 * TestSession passed in.
 */
public class NormCalculator {

    /**
     * One norm table per age group; getSubtestIndexes picks the entry with an age-group number
     * from 0 to 46. Stays null until initializeNorms succeeds.
     */
    private static SubtestTable subtestTable[] = null;
    
    /**
     * Formats percentiles with two decimals; the decimal separator follows the default locale of
     * DecimalFormat.
     */
    private static final DecimalFormat df2 = new DecimalFormat("0.00");
    
    /**
     * Read only through getSpan: rows 0 to 2 are ages 4 to 6, row 3 is ages 7 to 12, row 4 is
     * every other age. Columns are the five scale positions. The -1 in column 3 of the first three
     * rows matches the empty scale position 3 that setScaleIndex uses for ages 4 to 6.
     */
    private static final int span[][] = {{5,8,5,-1,4},{4,7,6,-1,4},{5,7,6,-1,4},{4,6,5,6,4},{5,5,5,5,4}};
    
    /**
     * Maps the sum of the scaled scores in slots 7 and 16 to an index value; only the keys 2 to 38
     * are present.
     */
    private static HashMap<Integer,Integer> recall = null;

    /**
     * Fetches the stored session from the DatabaseConnector singleton and scores it with the
     * overload below.
     */
    public static TestSession normalize(long sessionid) {
        TestSession session = DatabaseConnector.getInstance().getTestSession(sessionid);
        return normalize(session); 
    }
    
    /**
     * Changes the given session in place and returns that same object, also on the early error
     * returns, so callers always get a session back and must check its remarks.
     */
    public static TestSession normalize(TestSession session) { 
        try {
            // Without the subtest norms nothing can be evaluated, so the session comes back with
            // only a remark.
            initializeNorms();
        } catch(Exception e) {
            // The failure is reported twice, as a dialog here and as a session remark, because
            // initializeNorms already showed its own dialog before rethrowing.
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Bei der Initialisierung der Normwert-Tabellen ist ein Fehler aufgetreten.\n"+
                                          "Die Daten können nicht ausgewertet werden.\n\n"+
                                          "Fehlermeldung:\n"+e.getMessage(),
                                          "Fehler bei der Initialisierung", JOptionPane.ERROR_MESSAGE);
            session.addRemarks("Bei der Initialisierung der Normwert-Tabellen ist ein Fehler aufgetreten. Die "+
                               "Ergebnisse konnten entweder gar nicht, oder nur unvollständig ausgewertet werden.");
            return session;
        }
        // The person record supplies the birth day; together with the test day it gives the age
        // array, where element 0 is years and element 1 is months.
        Person person = DatabaseConnector.getInstance().getPerson(session.getPersonID());
        try {
            // The age drives every table lookup below, so a DateException ends the scoring before
            // any score is computed.
            session.setAge(AgeCalculator.computeAge(person.getBirthDay(), session.getTestDay()));
        } catch(DateException e) {
            e.printStackTrace();
            session.addRemarks("Bei der Berechnung des Alters ist ein Fehler aufgetreten.");
            return session;
        }
        // Fills the session's scaled scores and percentiles, which setScaleIndex reads next.
        getSubtestIndexes(session);
        setScaleIndex(session);
        // Scale 2 ends after the total index; the filtered views, the total's interpretability,
        // recall and strength analysis exist only for scales 0 and 1.
        if (session.getScale() < 2) {
            // Must come before setInterpretable and computeStrength, since both read the array set
            // by setAdjustedSubIndex2.
            setAdjustedIndizes(session);
            setInterpretable(session);
            getRecall(session);
            computeStrength(session);
        }
        return session;
    }

  
    
    /**
     * Judges the total index from the second filtered view of scale indexes. Checks run in a fixed
     * order and the first that matches sets the remark and returns. Example: two scales with one
     * zero raw score each and a third with one replacement give a combined count of 3, which is
     * above 2, so the total is not interpretable even though no single scale has more than one
     * incident.
     */
    private static void setInterpretable(TestSession session) {
        // At age 3 the total index was already judged inside setScaleIndex, so nothing is done
        // here.
        if (session.getAge()[0] == 3)
            return;
        IndexValue index = session.getIndex();
        IndexValue adjusted[] = session.getAdjustedSubIndex2();
        int zero = 0;
        int replacement = 0;
        int missing = 0;
        int interpolations = 0;
        int interpretationImpossible = 0;
        int failures = 0;
        int nonStandardSubscales = 0;
        // Only the label used in the remarks; this method is only called for scales 0 and 1.
        String scale = "FKI";
        if (session.getScale() == 1)
            scale = "IVI";
        for (int i=0; i<adjusted.length; i++) {
            // A scale counts as failed when flagged so or when none of its subtests was valid; its
            // other counts are then left out of the totals.
            if (adjusted[i].isFailure() || (adjusted[i].getValid() ==0))
                failures++;
            else {
                // Incidents of one scale: subtests with a raw score of 0, replaced subtests and
                // missing subtests.
                int incidents = (adjusted[i].getZero()+adjusted[i].getReplacement()+adjusted[i].getMissing());
                // Under age 7 the scale named TestLabel.SCALE[1] is judged by its number of valid
                // subtests (fewer than 2 blocks interpretation); every other scale is blocked by
                // more than one incident.
                if ((session.getAge(0) < 7) && (adjusted[i].getName().equals(TestLabel.SCALE[1]))) {
                    if (adjusted[i].getValid() < 2)
                        interpretationImpossible++;
                }
                else {
                    if (incidents > 1)
                        interpretationImpossible++;
                }
                // Counts the scales with any incident, used only to choose the wording of the
                // caution remark at the end.
                if (incidents > 0)
                    nonStandardSubscales++;
                zero += adjusted[i].getZero();
                replacement += adjusted[i].getReplacement();
                missing += adjusted[i].getMissing();
                if (adjusted[i].isInterpolated())
                    interpolations++;
            }
        }
        // A single failed scale already stops the total index; only the remark differs from the
        // case with several failed scales.
        if (failures == 1) {
            index.setFailure(true);
            index.setInterpretable(false);
            index.setRemark("Für einen der Skalenindices, die in den " + scale 
                            + " eingehen, steht kein Wert zur Verfügung. Der " + scale 
                            + " kann nicht berechnet werden.");
            session.addNote("Für einen der Skalenindices, die in den " + scale 
                     + " eingehen, steht kein Wert zur Verfügung. Der " + scale 
                     + " kann nicht berechnet werden.");
            return;
        }
        if (failures > 1) {
            index.setFailure(true);
            index.setInterpretable(false);
            index.setRemark("Für mehrere der Skalenindices, die in den " + scale 
                             + " eingehen, stehen keine Werte zur Verfügung. Der " + scale 
                             + " kann nicht berechnet werden.");
            session.addNote("Für mehrere der Skalenindices, die in den " + scale 
                     + " eingehen, stehen keine Werte zur Verfügung. Der " + scale 
                     + " kann nicht berechnet werden.");
            return;
        }
        // Reached only with no failed scale, so interpretation is blocked here by the per-scale
        // incident rules counted above.
        if (interpretationImpossible == 1) {
             index.setInterpretable(false);
             index.setRemark("Bei mindestens einem der Skalenindices, die in den "+scale+" eingehen, liegen zu viele"+
                             " Abweichungen von der Standardisierung und/oder Rohwerte von 0 vor. Der "+scale+" darf deshalb nicht"+
                             " interpretiert werden.");
             session.addNote("Bei mindestens einem der Skalenindices, die in den "+scale+" eingehen, liegen zu viele"+
                     " Abweichungen von der Standardisierung und/oder Rohwerte von 0 vor. Der "+scale+" darf deshalb nicht"+
                     " interpretiert werden.");
             return;
        }
        if (interpretationImpossible > 1) {
            index.setInterpretable(false);
            index.setRemark("Der "+scale+" darf nicht interpretiert werden, da zu viele Abweichungen"+
                            " von der Standardisierung und/oder Rohwerte von 0 auftraten.");
            session.addNote("Der "+scale+" darf nicht interpretiert werden, da zu viele Abweichungen"+
                    " von der Standardisierung und/oder Rohwerte von 0 auftraten.");
            return;
        }
       // Sums the incidents over all scales: more than 2 in all blocks interpretation even when
       // each scale passes on its own.
       if ((zero + replacement + missing) > 2) {
           index.setInterpretable(false);
           index.setRemark("Der "+scale+" darf nicht interpretiert werden, da zu viele Abweichungen"+
                   " von der Standardisierung und/oder Rohwerte von 0 auftraten.");
           session.addNote("Der "+scale+" darf nicht interpretiert werden, da zu viele Abweichungen"+
                   " von der Standardisierung und/oder Rohwerte von 0 auftraten.");
           return;
       }
       // More than one replacement over all scales blocks the total, even when the combined
       // incident count is still 2 or less.
       if (replacement > 1) {
           index.setInterpretable(false);
           index.setRemark("Der "+scale+" darf nicht interpretiert werden, da zu viele Ersetzungen"+
                   " vorgenommen wurden.");
           session.addNote("Der "+scale+" darf nicht interpretiert werden, da zu viele Ersetzungen"+
                   " vorgenommen wurden.");
           return;
       }
       // Leaves the interpretable flag as it was and only adds a caution. Missing subtests count
       // here through the interpolation flag set in setScaleIndex.
       if ((zero + replacement + interpolations) > 0) {
           if (nonStandardSubscales == 1) {
               index.setRemark("Bei einem der Skalenindices, die in den "+scale+" eingehen,"+
                               " liegen Abweichungen von der Standardisierung und/oder Rohwerte von 0 vor."+
                               " Bitte interpretieren Sie den "+scale+" vorsichtig.");
               session.addNote("Bei einem der Skalenindices, die in den "+scale+" eingehen,"+
                       " liegen Abweichungen von der Standardisierung und/oder Rohwerte von 0 vor."+
                       " Bitte interpretieren Sie den "+scale+" vorsichtig.");
           }
           else if (nonStandardSubscales > 1) {
               index.setRemark("Bei mehreren der Skalenindices, die in den "+scale+" eingehen,"+
                       " liegen Abweichungen von der Standardisierung und/oder Rohwerte von 0 vor."+
                       " Bitte interpretieren Sie den "+scale+" vorsichtig.");
               session.addNote("Bei mehreren der Skalenindices, die in den "+scale+" eingehen,"+
                       " liegen Abweichungen von der Standardisierung und/oder Rohwerte von 0 vor."+
                       " Bitte interpretieren Sie den "+scale+" vorsichtig.");
           }
       }
    }
    
   
    /**
     * Berechnet Intervall und Wiedererkennungswert, gibt diese in der Session ab.
     */
    private static void getRecall(TestSession session) {
        // Index data of -1 marks an absent subtest, so recall is computed only when both slot 7
        // and slot 16 have a scaled score.
        if ((session.getIndexData(7) > -1) && (session.getIndexData(16) > -1)) {
            // Layout of the stored array: absolute difference, sum, recall index, lower bound,
            // upper bound.
            int data[] = {-1,-1,-1,-1,-1};
            // Schritt 1: Betrag der Differenz beider Untertests
            data[0] = Math.abs(session.getIndexData(7)-session.getIndexData(16));
            // Schritt 2: Summe beider Untertests
            data[1] = session.getIndexData(7)+session.getIndexData(16);
            // Schritt 3: Umrechnen der Summe über die Tabelle
            data[2] = recall.get(data[1]);
            // Schritt 4: Konfidenzintervall
            if (session.isConfidence90()) {
                // 90% Konfidenzintervall
                data[3] = data[2]-8;
                // With the 90 percent setting the band is plus or minus 8, so index 100 gives 92
                // to 108.
                data[4] = data[2]+8;
            }
            else {
                // Any other setting uses plus or minus 10, so index 100 gives 90 to 110.
                data[3] = data[2]-10;
                data[4] = data[2]+10;
            }
            session.setRecall(data);
        }
    }
    
    
    /**
     * Initialisiert die Normwert-Tabellen aus der serialisierten Datei
     * "norms/subtests.ser"
     *
     */    
    public static void initializeNorms() {
        // The table is loaded once and kept. If loading fails, the field stays null, so the next
        // call tries again, and the failure is thrown on after the message. The resource path is
        // resolved relative to the KABC2 class.
        if (subtestTable == null) {
            try {
                // Resolved relative to the package of KABC2. A missing resource gives a null
                // stream, and the ObjectInputStream constructor rejects null with an exception
                // that the catch below handles like any read error.
                ObjectInputStream in = new ObjectInputStream(KABC2.class.getResourceAsStream("norms/subtests.ser"));
                // The file holds a serialized SubtestTable array indexed by the age-group numbers
                // computed in getSubtestIndexes.
                subtestTable = (SubtestTable[]) in.readObject();
                in.close();
            } catch(Exception e) {
                JOptionPane.showMessageDialog(null,
                                              "Beim Einlesen der Normdaten der Untertests (subtests.ser) ist ein Fehler aufgetreten.\n"+
                                              "Fehlercode: "+e.getMessage(),
                                              "Fehler beim Einlesen der Normwerte",
                                              JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
                // Rethrown unchecked so that normalize can add its remark and return the session
                // unscored.
                throw new IllegalStateException(e.getMessage(), e);
            } 
        } 
        // The recall table is filled once the subtest norms are present. It maps the sum of slots
        // 7 and 16 to an index value.
        if (recall == null) {
        	// Tabelle zur Umrechnung der Summe in einen Indexwert
        	recall = new HashMap<Integer,Integer>();
        	// Keys run from 38 down to 2, one entry per sum, for example 20 maps to 100 and 10
        	// maps to 71.
        	recall.put(38, 160);
        	recall.put(37, 156);
        	recall.put(36, 151);
        	recall.put(35, 147);
        	recall.put(34, 143);
        	recall.put(33, 140);
        	recall.put(32, 136);
        	recall.put(31, 133);
        	recall.put(30, 129);
        	recall.put(29, 126);
        	recall.put(28, 123);
        	recall.put(27, 120);
        	recall.put(26, 118);
        	recall.put(25, 115);
        	recall.put(24, 112);
        	recall.put(23, 109);
        	recall.put(22, 106);
        	recall.put(21, 103);
        	recall.put(20, 100);
        	recall.put(19, 97);
        	recall.put(18, 94);
        	recall.put(17, 91);
        	recall.put(16, 88);
        	recall.put(15, 85);
        	recall.put(14, 83);
        	recall.put(13, 80);
        	recall.put(12, 77);
        	recall.put(11, 74);
        	recall.put(10, 71);
        	recall.put(9, 68);
        	recall.put(8, 65);
        	recall.put(7, 61);
        	recall.put(6, 58);
        	recall.put(5, 54);
        	recall.put(4, 49);
        	recall.put(3, 45);
        	recall.put(2, 40);
        }
    }
    
    
   
    /**
     * Berechnet die Skalenindices und den Gesamtindex (FKI, IVI oder SFI)
     * 
     *
     */ 
    private static void setScaleIndex(TestSession session) {
        // All per-scale arrays use the five scale positions of TestLabel.SCALE and of the subt
        // rows built below: 0 GSM, 1 GV, 2 GLR, 3 GF, 4 GC.
        int sum[] = new int[5];
        int totalSum = 0;
        int zero[] = new int[5];
        // Counts every raw value other than 0, so an absent subtest with raw value -1 also adds to
        // this count.
        int notZero[] = new int[5]; // Anzahl selbständig bearbeiteter Untertests (Rohwert > 0)
        int valid[] = new int[5]; // Anzahl gültiger (nicht fehlender, berechenbarer) Untertests
        int replacement[] = new int[5];
        int missing[] = new int[5];
        boolean interpolate[] = new boolean[5];
        int totalZero = 0;
        int totalValid = 0;
        int totalReplacement = 0;
        int totalMissing = 0;
        // Set only by the age 3 and SFI branches, which return early; for every other case it
        // stays null until the end of the method.
        IndexValue total = null;
        
        // FKI für Kinder im Alter von 3 Jahren
        if ((session.getAge(0) == 3) && (session.getScale() == 0)) {
            // Subtest slots of the seven-subtest total at age 3; the replacement checks below may
            // swap single slots.
            int subt[] = new int[7];
            subt[0] = 0;
            subt[1] = 1;
            subt[2] = 2; 
            subt[3] = 11; 
            subt[4] = 13;
            subt[5] = 8;
            subt[6] = 17;
            // Slot 13 absent and slot 4 present puts slot 4 in its place.
            if ((session.getRawData(13) == -1) && (session.getRawData(4) > -1)) {
                session.addNote("Der fehlende Untertest \"Wortreihe\" wurde durch \"Zahlen nachsprechen\" ersetzt.");
                subt[4] = 4;
                totalReplacement++;
                // The counting loop below adds 1 to the zero count for a raw score of 0 in slot 4;
                // this decrement cancels that, so a replaced subtest counts only as a replacement
                // and not also as a zero.
                if (session.getRawData(4) == 0)
                    totalZero--;
            }
            if ((session.getRawData(17) == -1) && (session.getRawData(9) > -1)) {
                session.addNote("Der fehlende Untertest \"Rätsel wurde\" durch \"Wort- und Sachwissen\" ersetzt.");
                subt[6] = 9;
                totalReplacement++;
                if (session.getRawData(9) == 0)
                    totalZero--;
            }
            // The check on subt[6] keeps slot 9 from entering the sum twice when it already
            // replaced slot 17.
            if ((session.getRawData(8) == -1) && (session.getRawData(9) > -1) && (subt[6] != 9)) {
                session.addNote("Der fehlende Untertest \"Wortschatz\" wurde durch \"Wort- und Sachwissen\" ersetzt.");
                subt[5] = 9;
                totalReplacement++;
                if (session.getRawData(9) == 0)
                    totalZero--;
            } 
            // A raw score of 0 counts as zero; a scaled score above 0 counts as valid and is
            // summed; anything else, including the -1 default, counts as missing.
            for (int i=0; i<subt.length; i++) {
                if (session.getRawData(subt[i]) == 0)
                    totalZero++;
                if (session.getIndexData(subt[i]) > 0) {
                    totalValid++;
                    totalSum += session.getIndexData(subt[i]);
                } else 
                    totalMissing++;
            }
            // Summe bei fehlenden Untertests hochrechnen
            if (totalMissing > 0) {
                // Scales the sum up to the full subtest count, e.g. 50 from 5 of 7 valid subtests
                // becomes 70. With no valid subtest interpolate returns -1, which is still passed
                // to the table lookup.
                totalSum = interpolate(totalSum, totalValid,subt.length);
                total = CompetenceScaleTable.getIndexValue(session.getAge(0), totalSum, session.getScale());
                total.setInterpolated(true);
            } else {
                total = CompetenceScaleTable.getIndexValue(session.getAge(0), totalSum, session.getScale());
            }
            // With no valid subtest the total is marked failed whatever the table returned for the
            // -1 sum.
            if (totalValid == 0) {
                total.setInterpretable(false);
                total.setRemark("Der FKI ist nicht berechenbar, da kein gültiger Rohwert verfügbar ist.");
                session.addNote("Der FKI ist nicht berechenbar, da kein gültiger Rohwert verfügbar ist.");
                total.setFailure(true);
            } else {
                if (total.isInterpolated())
                    session.addNote("Aufgrund des Fehlens von Untertests wurde der FKI auf der Basis von "+totalValid+" Untertests hochgerechnet." );
                // At least 5 clean subtests are needed: 7 valid with 1 zero and 1 replacement
                // leaves 5 and passes, with 2 zeros and 1 replacement it leaves 4 and fails.
                if ((totalValid - totalZero - totalReplacement) < 5) {
                    total.setInterpretable(false);
                    total.setRemark("Der FKI darf nicht interpretiert werden, da zu viele Abweichungen von der "+
                                      "Standardisierung und/oder Rohwerte von 0 auftraten.");
                    session.addNote("Der FKI darf nicht interpretiert werden, da zu viele Abweichungen von der "+
                                    "Standardisierung und/oder Rohwerte von 0 auftraten.");
                } else {
                    // Passing but with any zero, missing or replaced subtest only adds a caution.
                    if ((totalZero+totalMissing+totalReplacement) > 0) {
                        total.setRemark("Da in den Untertests Rohwerte von 0 auftraten, Ersetzungen " +
                        "stattfanden und/oder hochgerechnet wurde, sollten Sie den FKI" +
                        " mit Vorsicht interpretieren.");
                        session.addNote("Da in den Untertests Rohwerte von 0 auftraten, Ersetzungen " +
                                "stattfanden und/oder hochgerechnet wurde, sollten Sie den FKI" +
                                " mit Vorsicht interpretieren.");
                    }
                } 
            }
            // The counts are stored also on failure so that later readers see why.
            total.setValid(totalValid);
            total.setMissing(totalMissing);
            total.setZero(totalZero);
            total.setReplacement(totalReplacement);
            total.setIndizes(subt);
            session.setIndex(total);
           
            // No scale indexes are set at age 3; only the total index is stored.
            return;
        }
       
        // IVI für Kinder im Alter von 3 Jahren
        if ((session.getAge(0) == 3) && (session.getScale() == 1)) {
            // Same steps as the age 3 FKI branch above, but over five slots and with only the slot
            // 13 replacement.
            int subt[] = new int[5];
            subt[0] = 0;
            subt[1] = 1;
            subt[2] = 2; 
            subt[3] = 11; 
            subt[4] = 13;
            if ((session.getRawData(13) == -1) && (session.getRawData(4) > -1)) {
                session.addNote("Der fehlende Untertest \"Wortreihe\" wurde durch \"Zahlen nachsprechen\" ersetzt.");
                subt[4] = 4;
                totalReplacement++;
                if (session.getRawData(4) == 0)
                    totalZero--;
            }
            for (int i=0; i<subt.length; i++) {
                if (session.getRawData(subt[i]) == 0)
                    totalZero++;
                if (session.getIndexData(subt[i]) > 0) {
                    totalValid++;
                    totalSum += session.getIndexData(subt[i]);
                } else 
                    totalMissing++;
            }
            // Summe bei fehlenden Untertests hochrechnen
            if (totalMissing > 0) {
                totalSum = interpolate(totalSum, totalValid,subt.length);
                total = CompetenceScaleTable.getIndexValue(session.getAge(0), totalSum, session.getScale());
                total.setInterpolated(true);
            } else {
                total = CompetenceScaleTable.getIndexValue(session.getAge(0), totalSum, session.getScale());
            }
            if (totalValid == 0) {
                total.setInterpretable(false);
                total.setRemark("Der IVI ist nicht berechenbar, da kein gültiger Rohwert verfügbar ist.");
                session.addNote("Der IVI ist nicht berechenbar, da kein gültiger Rohwert verfügbar ist.");
                total.setFailure(true);
            } else {
                if (total.isInterpolated())
                    session.addNote("Aufgrund des Fehlens von Untertests wurde der IVI auf der Basis von "+totalValid+" Untertests hochgerechnet." );
                // The IVI needs at least 3 clean subtests out of its five, e.g. 5 valid with 2
                // zeros leaves 3 and passes.
                if ((totalValid - totalZero - totalReplacement) < 3) {
                    total.setInterpretable(false);
                    total.setRemark("Der IVI darf nicht interpretiert werden, da zu viele Abweichungen von der "+
                                      "Standardisierung und/oder Rohwerte von 0 auftraten.");
                    session.addNote("Der IVI darf nicht interpretiert werden, da zu viele Abweichungen von der "+
                            "Standardisierung und/oder Rohwerte von 0 auftraten.");
                } else {
                    if ((totalZero+totalMissing+totalReplacement) > 0) {
                        total.setRemark("Da in den Untertests Rohwerte von 0 auftraten, Ersetzungen " +
                        "stattfanden und/oder hochgerechnet wurde, sollten Sie den IVI" +
                        " mit Vorsicht interpretieren.");
                        session.addNote("Da in den Untertests Rohwerte von 0 auftraten, Ersetzungen " +
                            "stattfanden und/oder hochgerechnet wurde, sollten Sie den IVI" +
                            " mit Vorsicht interpretieren.");
                    }
                } 
            }
            total.setValid(totalValid);
            total.setMissing(totalMissing);
            total.setZero(totalZero);
            total.setReplacement(totalReplacement);
            total.setIndizes(subt);
            session.setIndex(total);
            return;
        }
        
        // SFI
        if (session.getScale() == 2) {
        	int subt[];
        	// Ages up to 4 use four slots; ages 5 and 6 use five, and every older age uses the
        	// last set.
        	if (session.getAge(0) <= 4) {
        		subt = new int[4];
        		subt[0] = 1;
        		subt[1] = 2;
        		subt[2] = 11;
        		subt[3] = 15;
        	} else if (session.getAge(0) == 5) {
        		subt = new int[5];
        		subt[0] = 1;
        		subt[1] = 2;
        		subt[2] = 11;
        		subt[3] = 14;
        		subt[4] = 15;
        	} else if (session.getAge(0) == 6) {
        		subt = new int[5];
        		subt[0] = 1;
        		subt[1] = 3;
        		subt[2] = 11;
        		subt[3] = 14;
        		subt[4] = 15;
        	} else { // > 6
        		subt = new int[5];
        		subt[0] = 3;
        		subt[1] = 11;
        		subt[2] = 12;
        		subt[3] = 14;
        		subt[4] = 15;
        	}
        	
        	for (int i=0; i<subt.length; i++) {
                if (session.getRawData(subt[i]) == 0)
                    totalZero++;
                if (session.getIndexData(subt[i]) > 0) {
                    totalValid++;
                    totalSum += session.getIndexData(subt[i]);
                } else 
                    totalMissing++;
            }
            // Summe bei fehlenden Untertests hochrechnen
            if (totalMissing > 0) {
                totalSum = interpolate(totalSum, totalValid,subt.length);
                total = CompetenceScaleTable.getIndexValue(session.getAge(0), totalSum, session.getScale());
                total.setInterpolated(true);
            } else {
                total = CompetenceScaleTable.getIndexValue(session.getAge(0), totalSum, session.getScale());
            }
            if (totalValid == 0) {
                total.setInterpretable(false);
                total.setRemark("Der SFI ist nicht berechenbar, da kein gültiger Rohwert verfügbar ist.");
                session.addNote("Der SFI ist nicht berechenbar, da kein gültiger Rohwert verfügbar ist.");
                total.setFailure(true);
            } else {
                if (total.isInterpolated())
                    session.addNote("Aufgrund des Fehlens von Untertests wurde der SFI auf der Basis von "+totalValid+" Untertests hochgerechnet." );
                // Only zeros lower the clean count here: 4 valid with 3 zeros leaves 1, below 2,
                // so the SFI may not be interpreted.
                if ((totalValid - totalZero ) < 2) {
                    total.setInterpretable(false);
                    total.setRemark("Der SFI darf nicht interpretiert werden, da nicht genügend gültige Untertests "+
                                    "mit einem Rohwert größer als 0 zur Verfügung stehen.");
                    session.addNote("Der SFI darf nicht interpretiert werden, da nicht genügend gültige Untertests "+
                                    "mit einem Rohwert größer als 0 zur Verfügung stehen.");
                } else {
                    if ((totalZero+totalMissing+totalReplacement) > 0) {
                        total.setRemark("Da in den Untertests Rohwerte von 0 auftraten und/oder hochgerechnet wurde, sollten " +
                                        "Sie den SFI mit Vorsicht interpretieren.");
                        session.addNote("Da in den Untertests Rohwerte von 0 auftraten und/oder hochgerechnet wurde, sollten " +
                                        "Sie den SFI mit Vorsicht interpretieren.");
                    }
                } 
            }
            total.setValid(totalValid);
            total.setMissing(totalMissing);
            total.setZero(totalZero);
            total.setReplacement(totalReplacement);
            total.setIndizes(subt);
            session.setIndex(total);
            return;
        }
        
        // Skalenindices für Kinder von 4-6 Jahren berechnen
        int subt[][] = null;
        // Ages 4 to 6 have no subtests at position 3, so their row there stays empty.
        if ((session.getAge()[0] >= 4) && (session.getAge()[0] <= 6)) {
            int subtestGSM[] = new int[2]; 
            subtestGSM[0] = 4;
            subtestGSM[1] = 13;
            int subtestGLR[] = new int[2]; 
            subtestGLR[0] = 0;
            subtestGLR[1] = 10;
            // Age 4 uses slots 1, 2 and 11; age 5 becomes 1, 11 and 14; age 6 gets four slots: 1,
            // 6, 11 and 14.
            int subtestGV[] = new int[3]; 
            	subtestGV[0] = 1;
            	subtestGV[1] = 2;
            	subtestGV[2] = 11;
            if (session.getAge(0) == 5) {
            	subtestGV[1] = 11;
            	subtestGV[2] = 14;
            } else if (session.getAge(0) == 6) {
            	subtestGV = new int[4];
	        	subtestGV[0] = 1;
	        	subtestGV[1] = 6;
	        	subtestGV[2] = 11;
	        	subtestGV[3] = 14;
            }
            int subtestGC[] = new int[2];
            subtestGC[0] = 8;
            subtestGC[1] = 17;
            // The per-scale counts are set to 0 before any replacement decrement, which the
            // counting loop later cancels.
            zero[0] = 0;
            notZero[0] = 0;
            missing[0] = 0; 
            valid[0] = 0;
            replacement[0] = 0;
            // ggf. fehlenden Untertest "Wortreihe" bzw. "Zahlen nachsprechen" durch "Handbewegungen" ersetzen
            if ((session.getRawData(13) == -1) && (session.getRawData(15) > -1)) {
                session.addNote("Der fehlende Untertest \"Wortreihe\" wurde durch \"Handbewegungen\" ersetzt.");
                subtestGSM[1] = 15;
                replacement[0]++;
                totalReplacement++;
                if (session.getRawData(15) == 0)
                    zero[0]--;
            } else if ((session.getRawData(4) == -1) && (session.getRawData(15) > -1)) {
                session.addNote("Der fehlende Untertest \"Zahlen nachsprechen\" wurde durch \"Handbewegungen\" ersetzt.");
                subtestGSM[0] = 15;
                replacement[0]++;
                totalReplacement++;
                if (session.getRawData(15) == 0)
                    zero[0]--;
            } 
            zero[1] = 0;
            notZero[1] = 0;
            missing[1] = 0; 
            valid[1] = 0;
            replacement[1] = 0;
            if (session.getAge(0) == 5) {
                // ggf. fehlenden Untertest "Dreiecke" durch "Wiedererkennen von Gesichtern" ersetzen
                if ((session.getRawData(11) == -1) && (session.getRawData(2) > -1)) {
                    session.addNote("Der fehlende Untertest \"Dreiecke\" wurde durch \"Wiedererkennen von Gesichtern\" ersetzt.");
                    subtestGV[1] = 2;
                    replacement[1]++;
                    totalReplacement++;
                    if (session.getRawData(2) == 0)
                        zero[1]--;
                }
            } else if (session.getAge(0) == 6) {
            	// ggf. fehlenden Untertest "Dreiecke" durch "Bausteine zählen" ersetzen
                if ((session.getRawData(11) == -1) && (session.getRawData(12) > -1)) {
                    session.addNote("Der fehlende Untertest \"Dreiecke\" wurde durch \"Bausteine zählen\" ersetzt.");
                    subtestGV[2] = 12;
                    replacement[1]++;
                    totalReplacement++;
                    if (session.getRawData(12) == 0)
                        zero[1]--;
                } else if ((session.getRawData(6) == -1) && (session.getRawData(12) > -1) && (subtestGV[2] == 11)) {
                        session.addNote("Der fehlende Untertest \"Rover\" wurde durch \"Bausteine zählen\" ersetzt.");
                        subtestGV[1] = 12;
                        replacement[1]++;
                        totalReplacement++;
                        if (session.getRawData(12) == 0)
                            zero[1]--;
                }
            	
            	// ggf. fehlenden Untertest "Konzeptbildung" durch "Geschichten ergänzen" ersetzen
            	if ((session.getRawData(1) == -1) && (session.getRawData(3) > -1)) {
            		session.addNote("Der fehlende Untertest \"Konzeptbildung\" wurde durch \"Geschichten ergänzen\" ersetzt.");
                    subtestGV[0] = 3;
                    replacement[1]++;
                    totalReplacement++;
                    if (session.getRawData(3) == 0)
                        zero[1]--;
            	} else if ((session.getRawData(14) == -1) && (session.getRawData(3) > -1)) {
            		session.addNote("Der fehlende Untertest \"Muster ergänzen\" wurde durch \"Geschichten ergänzen\" ersetzt.");
                    subtestGV[3] = 3;
                    replacement[1]++;
                    totalReplacement++;
                    if (session.getRawData(3) == 0)
                        zero[1]--;
            	}
            }
            zero[2] = 0;
            notZero[2] = 0;
            missing[2] = 0; 
            valid[2] = 0;
            replacement[2] = 0;
            zero[4] = 0;
            notZero[4] = 0;
            missing[4] = 0; 
            valid[4] = 0;
            replacement[4] = 0;
            // GC is left out of the IVI total, so the total replacement count grows only for scale
            // 0; the per-scale count grows either way.
            if ((session.getRawData(17) == -1) && (session.getRawData(9) > -1)) {
                session.addNote("Der fehlende Untertest \"Rätsel\" wurde durch \"Wort- und Sachwissen\" ersetzt.");
                subtestGC[1] = 9;
                replacement[4]++;
                if (session.getRawData(9) == 0)
                    zero[4]--;
                if (session.getScale() == 0)
                    totalReplacement++;
            } else if ((session.getRawData(8) == -1) && (session.getRawData(9) > -1) && (subtestGC[1] == 17)) {
                session.addNote("Der fehlende Untertest \"Wortschatz\" wurde durch \"Wort- und Sachwissen\" ersetzt.");
                subtestGC[0] = 9;
                replacement[4]++;
                if (session.getRawData(9) == 0)
                    zero[4]--;
                if (session.getScale() == 0)
                    totalReplacement++;
            }
            // Five positions; position 3 is given an empty row, so its sum and counts stay 0.
            subt = new int[5][0];
           
            subt[0] = subtestGSM;
            subt[1] = subtestGV;
            subt[2] = subtestGLR;
            subt[3] = new int[0];
            subt[4] = subtestGC;
            
            // Per-scale counts are always kept; the totals include only positions that go into the
            // total index: all five for scale 0, positions 0 to 3 for scale 1.
            for (int i=0; i<subt.length; i++) {
                for (int j=0; j<subt[i].length; j++) {
                    if (session.getRawData(subt[i][j]) == 0) {
                    	zero[i]++;
                    	if ((session.getScale() == 0) || 
                    		((session.getScale() == 1) && (i < 4)))
                    		totalZero++;
                    }
                    else {
                    	notZero[i]++;
                    }
                    if (session.getIndexData(subt[i][j]) > 0) {
                    	if ((session.getScale() == 0) || 
                        		((session.getScale() == 1) && (i < 4)))
                            totalValid++;
                    	valid[i]++;
                    	sum[i] += session.getIndexData(subt[i][j]);
                    } else {
                    	if ((session.getScale() == 0) || 
                        		((session.getScale() == 1) && (i < 4)))
                            totalMissing++;
                        missing[i]++;
                    }    
                 }
                // Interpolation per scale, e.g. a three-slot scale with sum 20 from 2 valid
                // subtests becomes 30. With no valid subtest the sum becomes -1.
                if (missing[i] > 0) {
                    sum[i] = interpolate(sum[i], valid[i],subt[i].length);
                    interpolate[i] = true;
                }
            }
        } else { // Skalenindices für Kinder ab 7 Jahren
            // Reached by every age outside 4 to 6 that did not return above; all five positions
            // get two slots here.
            int subtestGSM[] = new int[2];
            subtestGSM[0] = 4;
            subtestGSM[1] = 13;
            int subtestGF[] = new int[2];
            subtestGF[0] = 3;
            subtestGF[1] = 14;
            int subtestGLR[] = new int[2];
            subtestGLR[0] = 0;
            subtestGLR[1] = 10;
            int subtestGV[] = new int[2];
            subtestGV[0] = 6;
            subtestGV[1] = 11;
            // Above age 12 slot 12 takes the place of slot 11 in GV.
            if (session.getAge(0) > 12) {
                subtestGV[1] = 12;
            }
            int subtestGC[] = new int[2]; 
            subtestGC[0] = 9;
            subtestGC[1] = 17;   
            zero[0] = 0;
            notZero[0] = 0;
            missing[0] = 0;
            valid[0] = 0;
            replacement[0] = 0;
            
            // ggf. fehlenden Untertest "Wortreihe" bzw. "Zahlen nachsprechen" durch "Handbewegungen" ersetzen
            if ((session.getRawData(13) == -1) && (session.getRawData(15) > -1)) {
                session.addNote("Der fehlende Untertest \"Wortreihe\" wurde durch \"Handbewegungen\" ersetzt.");
                subtestGSM[1] = 15;
                replacement[0]++;
                totalReplacement++;
                if (session.getRawData(15) == 0)
                    zero[0]--;
            } else if ((session.getRawData(4) == -1) && (session.getRawData(15) > -1)) {
                session.addNote("Der fehlende Untertest \"Zahlen nachsprechen\" wurde durch \"Handbewegungen\" ersetzt.");
                subtestGSM[0] = 15;
                replacement[0]++;
                totalReplacement++;
                if (session.getRawData(15) == 0)
                    zero[0]--;
            }
            zero[1] = 0;
            notZero[1] = 0;
            missing[1] = 0;  
            valid[1] = 0;
            replacement[1] = 0;
            // Up to age 12 slot 12 can replace slot 11 or, if slot 11 is present, slot 6; at most
            // one GV replacement.
            if (session.getAge(0) <= 12) {
                // ggf. fehlenden Untertest "Dreiecke" durch "Bausteine zählen" ersetzen
                if ((session.getRawData(11) == -1) && (session.getRawData(12) > -1)) {
                    session.addNote("Der fehlende Untertest \"Dreiecke\" wurde durch \"Bausteine zählen\" ersetzt.");
                    subtestGV[1] = 12;
                    replacement[1]++;
                    totalReplacement++;
                    if (session.getRawData(12) == 0)
                        zero[1]--;
                } else if ((session.getRawData(6) == -1) && (session.getRawData(12) > -1)) {
                        session.addNote("Der fehlende Untertest \"Rover\" wurde durch \"Bausteine zählen\" ersetzt.");
                        subtestGV[0] = 12;
                        replacement[1]++;
                        totalReplacement++;
                        if (session.getRawData(12) == 0)
                            zero[1]--;
                }
            } else if (session.getAge(0) > 12) {
                // ggf. fehlenden Untertest "Rover" durch "Dreiecke" ersetzen
                if ((session.getRawData(6) == -1) && (session.getRawData(11) > -1)) {
                    session.addNote("Der fehlende Untertest \"Rover\" wurde durch \"Dreiecke\" ersetzt.");
                    subtestGV[0] = 11;
                    replacement[1]++;
                    totalReplacement++;
                    if (session.getRawData(11) == 0)
                        zero[1]--;
                } else if ((session.getRawData(12) == -1) && (session.getRawData(11) > -1)) {
                    session.addNote("Der fehlende Untertest \"Bausteine zählen\" wurde durch \"Dreiecke\" ersetzt.");
                    subtestGV[1] = 11;
                    replacement[1]++;
                    totalReplacement++;
                    if (session.getRawData(11) == 0)
                        zero[1]--;
                }
            }
            
            zero[2] = 0;
            notZero[2] = 0;
            missing[2] = 0; 
            valid[2] = 0;
            replacement[2] = 0;
            zero[3] = 0;
            notZero[3] = 0;
            missing[3] = 0;
            valid[3] = 0;
            replacement[3] = 0;
            zero[4] = 0;
            notZero[4] = 0;
            missing[4] = 0;
            valid[4] = 0;
            replacement[4] = 0;
            // Slot 8 replaces slot 17 or, if that is present, slot 9; the total count grows only
            // for scale 0 because GC is not part of the IVI.
            if ((session.getRawData(17) == -1) && (session.getRawData(8) > -1)) {
                session.addNote("Der fehlende Untertest \"Rätsel\" wurde durch \"Wortschatz\" ersetzt.");
                subtestGC[1] = 8;
                replacement[4]++;
                if (session.getRawData(8) == 0)
                    zero[4]--;
                if (session.getScale() == 0)
                    totalReplacement++;
            } else if ((session.getRawData(9) == -1) && (session.getRawData(8) > -1) && (subtestGC[1] == 17)) {
                session.addNote("Der fehlende Untertest \"Wort- und Sachwissen\"  wurde durch \"Wortschatz\" ersetzt.");
                subtestGC[0] = 8;
                replacement[4]++;
                if (session.getRawData(8) == 0)
                    zero[4]--;
                if (session.getScale() == 0)
                    totalReplacement++;
            }  
             subt = new int[5][0];
           
             subt[0] = subtestGSM;
             subt[1] = subtestGV;
             subt[2] = subtestGLR;
             subt[3] = subtestGF;
             subt[4] = subtestGC;
             
             for (int i=0; i<subt.length; i++) {
                 for (int j=0; j<subt[i].length; j++) {
                     if (session.getRawData(subt[i][j]) == 0) {
                         zero[i]++;
                     	if ( (session.getScale() == 0) || ((session.getScale() == 1) && (i < 4))    
                     		)
                     		totalZero++;
                     }
                     else {
                     	notZero[i]++;
                     }
                     if (session.getIndexData(subt[i][j]) > 0) {
                         valid[i]++;
                         sum[i] += session.getIndexData(subt[i][j]);
                     	if ( (session.getScale() == 0) || ((session.getScale() == 1) && (i < 4))    
                         		)
                         		totalValid++;
                     } else {
                     	 if ( (session.getScale() == 0) || ((session.getScale() == 1) && (i < 4))   	 		)
                     		totalMissing++;
                         missing[i]++;
                     }    
                  } 
                 if (missing[i] > 0) {
                     sum[i] = interpolate(sum[i], valid[i],subt[i].length);
                     interpolate[i] = true;
                 }
             }
        }
      
        // Looks up one index value per position from the five sums for this age.
        IndexValue value[] = CompetenceScaleTable.getSubIndexValue(session.getAge(0), sum);
        for (int i=0; i<value.length; i++) {
        	
            // Under age 7 position 3 has no subtests, so its value is left as the table returned
            // it and adds nothing to the total sum.
            if ((session.getAge(0) >= 7) || (i!=3)) {
                // An index of -1 from the table means the sum could not be converted; the scale is
                // failed and its sum cleared.
                if (value[i].getIndex() == -1) {
                    // kein gültiger Wert
                    value[i].setFailure(true);
                    value[i].setInterpretable(false);
                    value[i].setSumm(-1);
                } else {
                    value[i].setIndizes(subt[i]);
                    // A scale with no valid subtest had its sum set to -1 by interpolate and is
                    // failed even if the table returned an index.
                    if (valid[i] == 0) {
                        value[i].setFailure(true);
                        value[i].setInterpretable(false);
                        value[i].setSumm(-1);
                        value[i].setRemark("Der Skalenindex ist nicht berechenbar.");
                        session.addNote("Die Skalenindex "+TestLabel.SCALE[i]+" ist nicht berechenbar.");
                    } else {
                        value[i].setInterpolated(interpolate[i]);
                        value[i].setZero(zero[i]);
                        value[i].setMissing(missing[i]);
                        value[i].setReplacement(replacement[i]);
                        value[i].setNotZero(notZero[i]);
                        value[i].setValid(valid[i]);
                        // Several of these checks can fire for one scale, each calling setRemark
                        // and addNote in turn.
                        if (replacement[i] == 1) {
                            value[i].setRemark("Es wurde eine Ersetzung vorgenommen.");
                            session.addNote("In der Skala "+TestLabel.SCALE[i]+" wurde eine Ersetzung vorgenommen.");
                        }
                        if (zero[i] == 1) {
                            value[i].setRemark("Es trat ein Rohwert von 0 auf. ");
                            session.addNote("In der Skala "+TestLabel.SCALE[i]+" trat ein Rohwert von 0 auf.");
                        }
                        if (missing[i] == 1) {
                            value[i].setRemark("Es trat ein fehlender Wert auf. Der Skalenindex wurde hochgerechnet.");
                            session.addNote("In der Skala "+TestLabel.SCALE[i]+" trat ein fehlender Wert auf. "+
                                            "Der Skalenindex wurde hochgerechnet. ");
                        }
                        if (missing[i] > 1) {
                            value[i].setRemark("Es traten mehrere fehlende Werte auf. Der Skalenindex wurde hochgerechnet.");
                            session.addNote("In der Skala "+TestLabel.SCALE[i]+" traten mehrere fehlende Werte auf. "+
                                            "Der Skalenindex wurde hochgerechnet.");
                        }
                        if (replacement[i] == 2) {
                            value[i].setRemark("Es wurden 2 Ersetzungen vorgenommen.");
                            session.addNote("In der Skala "+TestLabel.SCALE[i]+" wurden 2 Ersetzungen vorgenommen.");    
                        }
                        if (replacement[i] > 2) {
                            value[i].setRemark("Es wurden mehr als 2 Ersetzungen vorgenommen.");
                            session.addNote("In der Skala "+TestLabel.SCALE[i]+" wurden mehr als 2 Ersetzungen vorgenommen.");    
                        }
                        if (zero[i] > 1) {
                            value[i].setRemark("Es traten Rohwerte von 0 auf.");
                            session.addNote("In der Skala "+TestLabel.SCALE[i]+" traten Rohwerte von 0 auf.");    
                        }
                       
                        // The scale named TestLabel.SCALE[1] needs at least 2 clean subtests and
                        // gets a caution when it has fewer clean subtests than slots. Example at
                        // age 6 with four slots: 4 valid, 1 zero and 1 replacement leave 2, so it
                        // is marked for careful interpretation.
                        if (value[i].getName().equals(TestLabel.SCALE[1])) {
                            if ((value[i].getValid() - value[i].getZero() - value[i].getReplacement()) < 2) {
                                    value[i].setRemark("Der Skalenindex darf nicht interpretiert"
                                                        + " werden. ");
                                    session.addNote("Der Skalenindex "+TestLabel.SCALE[i]+" darf nicht interpretiert werden.");
                                    value[i].setInterpretable(false);
                            } else {
                                if ((value[i].getValid() - value[i].getZero() - value[i].getReplacement()) <
                                        value[i].getIndizes().length) {
                                    value[i].setRemark("Interpretieren Sie den Skalenindex vorsichtig.");
                                    session.addNote("Der Skalenindex "+TestLabel.SCALE[i]+" sollte vorsichtig interpretiert werden.");
                                    value[i].setInterpretable(true);
                                }
                            }
                        }
                        else {   
                            // For every other scale any interpolated sum, meaning any missing
                            // subtest, blocks interpretation.
                            if (interpolate[i]) {
                                value[i].setRemark("Der Skalenindex darf nicht interpretiert werden. ");
                                session.addNote("Der Skalenindex "+TestLabel.SCALE[i]+" darf nicht interpretiert werden.");
                                value[i].setInterpretable(false);
                            } else {
                                // Blocked by fewer than 2 raw values other than 0, more than one
                                // replacement, or more than two incidents in all.
                                if (((notZero[i] < 2)||(replacement[i] > 1)||(missing[i]+zero[i]+replacement[i]>2))) {
                                    value[i].setRemark("Der Skalenindex darf nicht interpretiert"
                                            + " werden. ");
                                    session.addNote("Der Skalenindex "+TestLabel.SCALE[i]+" darf nicht interpretiert werden.");
                                    value[i].setInterpretable(false);
                                }
                                // The complement of the check above, limited to scales with at
                                // least one incident. A scale with none matches neither check and
                                // keeps the interpretable flag from the table.
                                if (((notZero[i] > 1) && (replacement[i] < 2) && (missing[i]+zero[i]+replacement[i]<3)) &&
                                	((zero[i] > 0)||(replacement[i] > 0)||(missing[i] > 0))) {
                                	    value[i].setRemark("Interpretieren Sie den Skalenindex vorsichtig.");
                                	    session.addNote("Der Skalenindex "+TestLabel.SCALE[i]+" sollte vorsichtig interpretiert werden.");
                                	     value[i].setInterpretable(true);
                                	}    
                                }
                            }
                        // Beim IVI geht die Skala Gc nicht in die Gesamtsumme ein
                        if (!((session.getScale() == 1) && (i==4)))
                            totalSum += value[i].getSumm();
                    } // ende valid
                } // ende kein Fehler des Einzelindex
            }
        }
        // Still null only for scales 0 and 1 from age 4 on; a missing table entry is replaced by
        // an empty value marked not interpretable.
        if (total == null) {
            total = CompetenceScaleTable.getIndexValue(session.getAge(0), totalSum, session.getScale());
            if (total != null) {
                total.setValid(totalValid);
                total.setMissing(totalMissing);
                total.setZero(totalZero);
                total.setReplacement(totalReplacement);
                // The total lists every slot of every scale position, including GC for scale 1
                // although GC was left out of its sum.
                total.setIndizes(concatenate(subt));
            } else {
                total = new IndexValue();
                total.setInterpretable(false);
            }
        }
        // Stored last, after the total, so the sub-index array holds the checked values that
        // setAdjustedIndizes reads next.
        session.setSubIndex(value);
        session.setIndex(total);
    }
    
   
    /**
     * Builds two views of the scale indexes that share the same IndexValue objects. The second
     * view is what setInterpretable judges and what computeStrength averages. It leaves out
     * positions that do not go into the total: position 3 for ages 4 to 6, and GC at position 4
     * for scale 1.
     */
    private static void setAdjustedIndizes(TestSession session) {
    	
    	IndexValue value[] = session.getSubIndex();
        
    	// Ages 4 to 6 drop the empty position 3 from both views; scale 1 also drops position 4
    	// from the second view.
    	if ((session.getAge(0) > 3) && (session.getAge(0) < 7)) {
    		if (session.getScale() ==0) {
    			IndexValue iv[] = {value[0],value[1],value[2],value[4]};
    			session.setAdjustedSubIndex(iv);
    			IndexValue iv2[] = {value[0],value[1],value[2],value[4]};
    			session.setAdjustedSubIndex2(iv2);
    		} else {
    			IndexValue iv[] = {value[0],value[1],value[2],value[4]};
    			IndexValue iv2[] = {value[0],value[1],value[2]};
    			session.setAdjustedSubIndex(iv);
    			session.setAdjustedSubIndex2(iv2);
    		}
    	}
    	else if (session.getAge(0) > 6) {
    	    // From age 7 scale 0 uses all five positions in both views; scale 1 keeps positions 0
    	    // to 3 in the second view.
    	    if (session.getScale() ==0) {
                session.setAdjustedSubIndex(value);
                session.setAdjustedSubIndex2(value);
            } else {
            	  IndexValue iv2[] = {value[0],value[1],value[2],value[3]};
                session.setAdjustedSubIndex(value);
                session.setAdjustedSubIndex2(iv2);
            }
    	} else {
        	// Every other age: scale 0 sets only the first view, and scale 1 gets positions 0 to 3
        	// in the first view and the full array in the second.
        	if (session.getScale() ==0) {
                session.setAdjustedSubIndex(value);
            } else {
            	 IndexValue iv[] = {value[0],value[1],value[2],value[3]};
                session.setAdjustedSubIndex(iv);
                session.setAdjustedSubIndex2(value);
            }
        } 
    }
    
    
    /**
     * Berechnet und speichert Stärken und Schwächen
     * Ziel des Programmes ist es, aufzuzeigen, ob die Testperson in einzelnen Bereichen über
     * dem Testwerteschnitt (ermittelt durch den Mittelwert der KABC-Skalenwerte der entsprechenden Person)
     * liegt (individuelle Stärken/Schwächen), bzw. ob der Wert eines Skalenindex über oder unter einer
     * kritischen Grenze liegt (normative Stärken Schwächen).
     *
     */
    
    private static void computeStrength(TestSession session) {
        // Start values for the lowest and highest scaled subtest score per scale; low and high
        // hold five entries, so the sub-index array must not be longer.
        int low[] = {Integer.MAX_VALUE,
                     Integer.MAX_VALUE,
                     Integer.MAX_VALUE,
                     Integer.MAX_VALUE,
                     Integer.MAX_VALUE};
        int high[] = {Integer.MIN_VALUE,
                      Integer.MIN_VALUE,
                      Integer.MIN_VALUE,
                      Integer.MIN_VALUE,
                      Integer.MIN_VALUE};
        for (int i=0; i<session.getSubIndex().length; i++) {
            for (int j=0; j<session.getSubIndex(i).getIndizes().length; j++) {
                // One absent subtest marks the whole scale's range as -1 and stops scanning it.
                if (session.getIndexData(session.getSubIndex(i).getIndizes()[j]) == -1) {
                    low[i] = -1;
                    high[i] = -1;
                    break;
                }
                if (session.getIndexData(session.getSubIndex(i).getIndizes()[j]) < low[i]) 
                    low[i] = session.getIndexData(session.getSubIndex(i).getIndizes()[j]);
                if (session.getIndexData(session.getSubIndex(i).getIndizes()[j]) > high[i])
                    high[i] = session.getIndexData(session.getSubIndex(i).getIndizes()[j]);
            }
            // A scale without slots, such as position 3 at ages 4 to 6, never lowers low; it is
            // set to MIN_VALUE, matching the untouched high.
            if (low[i] == Integer.MAX_VALUE)
                low[i] = Integer.MIN_VALUE; 
        }
        boolean success = true;
        float mean = 0;
        int nr = 0;
        // Averages the second view; any negative index, as from a failed scale, makes the whole
        // mean -1.
        for (int i=0; i<session.getAdjustedSubIndex2().length; i++) {
            if (session.getAdjustedSubIndex2(i).getIndex() < 0) {
                success = false; // kein gültiges Ergebnis, da ein Index Fehler enthält,
                // bzw. fehlt...
            }
            mean += session.getAdjustedSubIndex2(i).getIndex();
            nr++;
        }
        if (!success || (nr==0) || (Float.isInfinite(mean)) || (Float.isNaN(mean)))
            mean = -1;
        else
            mean = (float)round((mean / nr),0);
        session.setScaleMean(mean);
        // Age 3 gets the mean but an empty analysis.
        if (session.getAge(0) == 3) {
            session.setAnalysis(new AnalysisValue[0]);
            return;
        }
        // One analysis entry per scale position, labelled by TestLabel.SCALE in the same order.
        AnalysisValue av[] = new AnalysisValue[session.getSubIndex().length];
        for (int i=0; i<av.length; i++) {
            av[i] = new AnalysisValue(TestLabel.SCALE[i], session.getSubIndex(i).getIndex());
        }
       
        for (int i=0; i<av.length; i++) {
        	// Differenz
            if ((av[i].getIndexValue() > -1) && (mean > -1)) {
                av[i].setDifference(av[i].getIndexValue() - mean);
                av[i].setFrequence(DifferenceTable.getFrequency(session.getAge(0),
                						session.getScale(),
                						i, av[i].getDifference()));
            } else 
                av[i].setDifference(Float.NaN);
            // Signifikanz
            if ((mean > -1) && (DifferenceTable.getSignificance(session.getAge(0),
                			session.getScale(),i) > -1) && (!Float.isNaN(av[i].getDifference()))
                    && (DifferenceTable.isSignificant(session.getAge(0),
	            		session.getScale(),
	            		i, av[i].getDifference()))) {
                if (av[i].getDifference() > 0)
                    av[i].setIndividualStrength(true);
                else
                    av[i].setIndividualWeakness(true);
            }
           // Normative Stärken und Schwächen (An- oder Unterschreiten von Intervallgrenzen der Indexwerte)
            if (av[i].getIndexValue() > 0) {
                if (av[i].getIndexValue() < 85)
                    av[i].setNormativeWeakness(true);
                else if (av[i].getIndexValue() > 115)
                    av[i].setNormativeStrength(true);
            }
            // The scale's lowest and highest scaled subtest scores, or -1 when a subtest was
            // absent.
            av[i].setLowerValue(low[i]);
            av[i].setUpperValue(high[i]);
            // Interpretable only when the age row's limit from span is larger than the value's own
            // span.
            if (getSpan(session.getAge(0),i) > av[i].getSpan())
                av[i].setInterpretable(true);
            else
                av[i].setInterpretable(false);
        }
        session.setAnalysis(av);
    }
    
    
     /**
	 * Runden von Dezimal-Zahlen
	 */
    public static double round(double number, int decimals) {
    		// new BigDecimal(double) keeps the exact binary value, so a value like 102.5, which is
    		// exact in binary, rounds half up to 103.
    		BigDecimal value = new BigDecimal(number);
    		return value.setScale(decimals,BigDecimal.ROUND_HALF_UP).doubleValue();
    }
	
    /**
     * Maps the age to a row of span; age 3 and a position outside the row give -1.
     */
    private static int getSpan(int age, int subScale) {
        int index = 0;
        if (age == 3)
            return -1;
        // Ages 4, 5 and 6 map to rows 0, 1 and 2; ages 7 to 12 to row 3; every other age,
        // including ones above 12, to row 4.
        if ((age > 3) && (age < 7))
            index = age - 4;
        else if ((age >= 7) && (age <= 12))
            index = 3;
        else
            index = 4;
        try {
            // An index past the row's end throws, which is caught and returned as -1.
            return span[index][subScale];
        } catch(Exception e) {
        // ungültige Subskala
            return -1;
        }
    }
    
    /**
	 * Berechnet Skalenpunktwerte und Prozentränge der Untertests
	 */
	public static void getSubtestIndexes(TestSession session) {
        
	// Stays 0 when years or months fall outside the handled ranges, so such ages are scored with
	// the first table.
	int ageGroup = 0;
	int age[] = session.getAge();
	// Ages 3 to 5 use three-month bands, ages 6 to 14 four-month bands and ages 15 to 18 six-month
	// bands; e.g. 6 years 5 months gives group 13.
	if (age[0] == 3) {// drei Jahre 
	    if ((age[1]>=0) && (age[1]<=2))
	        ageGroup = 0; //0  -  2 Monate
	    else if ((age[1]>=3) && (age[1]<=5))
	        ageGroup = 1; //3  -  5 Monate
	    else if ((age[1]>=6) && (age[1]<=8))
	        ageGroup = 2; //6  -  8 Monate
	    else if ((age[1]>=9) && (age[1]<=11))
	        ageGroup = 3; //9  - 11 Monate
	} else if (age[0] == 4) {// 4 Jahre
	    if ((age[1]>=0) && (age[1]<=2))
	        ageGroup = 4; //0  -  2 Monate
	    else if ((age[1]>=3) && (age[1]<=5))
	        ageGroup = 5; //3  -  5 Monate
	    else if ((age[1]>=6) && (age[1]<=8))
	        ageGroup = 6; //6  -  8 Monate
	    else if ((age[1]>=9) && (age[1]<=11))
	        ageGroup = 7; //9  - 11 Monate
	} else if (age[0] == 5) {// 5 Jahre
	    if ((age[1]>=0) && (age[1]<=2))
	        ageGroup = 8; //0  -  2 Monate
	    else if ((age[1]>=3) && (age[1]<=5))
	        ageGroup = 9; //3  -  5 Monate
	    else if ((age[1]>=6) && (age[1]<=8))
	        ageGroup = 10; //6  -  8 Monate
	    else if ((age[1]>=9) && (age[1]<=11))
	        ageGroup = 11; //9  - 11 Monate
	} else if (age[0] == 6) {// 6 Jahre
	    if ((age[1]>=0) && (age[1]<=3))
	        ageGroup = 12; //0  -  3 Monate
	    else if ((age[1]>=4) && (age[1]<=7))
	        ageGroup = 13; //4  -  7 Monate
	    else if ((age[1]>=8) && (age[1]<=11))
	        ageGroup = 14; //8  - 11 Monate
	} else if (age[0] == 7) {// 7 Jahre
	    if ((age[1]>=0) && (age[1]<=3))
	        ageGroup = 15; //0  -  3 Monate
	    else if ((age[1]>=4) && (age[1]<=7))
	        ageGroup = 16; //4  -  7 Monate
	    else if ((age[1]>=8) && (age[1]<=11))
	        ageGroup = 17; //8  - 11 Monate
	} else if (age[0] == 8) {// 8 Jahre
	    if ((age[1]>=0) && (age[1]<=3))
	        ageGroup = 18; //0  -  3 Monate
	    else if ((age[1]>=4) && (age[1]<=7))
	        ageGroup = 19; //4  -  7 Monate
	    else if ((age[1]>=8) && (age[1]<=11))
	        ageGroup = 20; //8  - 11 Monate
	} else if (age[0] == 9) {// 9 Jahre
	    if ((age[1]>=0) && (age[1]<=3))
	        ageGroup = 21; //0  -  3 Monate
	    else if ((age[1]>=4) && (age[1]<=7))
	        ageGroup = 22; //4  -  7 Monate
	    else if ((age[1]>=8) && (age[1]<=11))
	        ageGroup = 23; //8  - 11 Monate
	} else if (age[0] == 10) {// 10 Jahre
	    if ((age[1]>=0) && (age[1]<=3))
	        ageGroup = 24; //0  -  3 Monate
	    else if ((age[1]>=4) && (age[1]<=7))
	        ageGroup = 25; //4  -  7 Monate
	    else if ((age[1]>=8) && (age[1]<=11))
	        ageGroup = 26; //8  - 11 Monate
	} else if (age[0] == 11) {// 11 Jahre
	    if ((age[1]>=0) && (age[1]<=3))
	        ageGroup = 27; //0  -  3 Monate
	    else if ((age[1]>=4) && (age[1]<=7))
	        ageGroup = 28; //4  -  7 Monate
	    else if ((age[1]>=8) && (age[1]<=11))
	        ageGroup = 29; //8  - 11 Monate
	} else if (age[0] == 12) {// 12 Jahre
	    if ((age[1]>=0) && (age[1]<=3))
	        ageGroup = 30; //0  -  3 Monate
	    else if ((age[1]>=4) && (age[1]<=7))
	        ageGroup = 31; //4  -  7 Monate
	    else if ((age[1]>=8) && (age[1]<=11))
	        ageGroup = 32; //8  - 11 Monate
	} else if (age[0] == 13) {// 13 Jahre
	    if ((age[1]>=0) && (age[1]<=3))
	        ageGroup = 33; //0  -  3 Monate
	    else if ((age[1]>=4) && (age[1]<=7))
	        ageGroup = 34; //4  -  7 Monate
	    else if ((age[1]>=8) && (age[1]<=11))
	        ageGroup = 35; //8  - 11 Monate
	} else if (age[0] == 14) {// 14 Jahre
	    if ((age[1]>=0) && (age[1]<=3))
	        ageGroup = 36; //0  -  3 Monate
	    else if ((age[1]>=4) && (age[1]<=7))
	        ageGroup = 37; //4  -  7 Monate
	    else if ((age[1]>=8) && (age[1]<=11))
	        ageGroup = 38; //8  - 11 Monate
	} else if (age[0] == 15) {// 15 Jahre
	    if ((age[1]>=0) && (age[1]<=5))
	        ageGroup = 39; //0  -  5 Monate
	    else if ((age[1]>=6) && (age[1]<=11))
	        ageGroup = 40; //6  -  11 Monate
	} else if (age[0] == 16) {// 16 Jahre
	    if ((age[1]>=0) && (age[1]<=5))
	        ageGroup = 41; //0  -  5 Monate
	    else if ((age[1]>=6) && (age[1]<=11))
	        ageGroup = 42; //6  -  11 Monate
	} else if (age[0] == 17) {// 17 Jahre
	    if ((age[1]>=0) && (age[1]<=5))
	        ageGroup = 43; //0  -  5 Monate
	    else if ((age[1]>=6) && (age[1]<=11))
	        ageGroup = 44; //6  -  11 Monate
	} else if (age[0] == 18) {// 18 Jahre
	    if ((age[1]>=0) && (age[1]<=5))
	        ageGroup = 45; //0  -  5 Monate
	    else if ((age[1]>=6) && (age[1]<=11))
	        ageGroup = 46; //6  -  11 Monate
	}

	
	// In der allg. Reihenfolge, abweichende Indizes für Kinder unter 7 Jahren
	// bzw. bei Zusatzpunkten werden ersetzt
	int testIndex[] = new int[18];
	// Maps each raw-score position to the column of the norm table used to scale it.
	testIndex[0] = 0;
	testIndex[1] = 1;
	testIndex[2] = 2;
	testIndex[3] = 3;
	testIndex[4] = 5;
	testIndex[5] = 6;
	testIndex[6] = 7;
	testIndex[7] = 8;
	testIndex[8] = 9;
	testIndex[9] = 10;
	testIndex[10] = 11;
	testIndex[11] = 12;
	testIndex[12] = 14;
	testIndex[13] = 15;
	testIndex[14] = 16;
	testIndex[15] = 18;
	testIndex[16] = 19;
	testIndex[17] = 20;
	// Below age 7, or with additional points set for that position, positions 3, 11 and 14 use
	// columns 4, 13 and 17 instead of 3, 12 and 16.
	if (session.isAdditionalPoints(3) || (age[0] < 7))
	    testIndex[3] = 4;
	if (session.isAdditionalPoints(11) || (age[0] < 7))
	    testIndex[11] = 13;
	if (session.isAdditionalPoints(14) || (age[0] < 7))
	    testIndex[14] = 17;

	// -1 marks a subtest with no raw score; setScaleIndex, getRecall and computeStrength all test
	// for it.
	int indexValue[] = {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
			    	    -1,-1,-1,-1,-1,-1,-1,-1};
	String percentile[] = {"","","","","","","","","","",
	                           "","","","","","","",""};

	for (int i=0; i<testIndex.length; i++) {
		// Positions with raw value -1 keep scaled score -1 and an empty percentile string.
		if (session.getRawData()[i] != -1) {
			indexValue[i] = subtestTable[ageGroup].getValue(testIndex[i], 
					session.getRawData(i));
		    	// Scaled scores are centred on 10 with a spread of 3: 13 gives 1.0 and 4 gives
		    	// -2.0. The CDF.cdf result is multiplied by 100 and formatted with two decimals.
		    	percentile[i] = df2.format(CDF.cdf((indexValue[i]-10)/3.0f)*100.0);
		} 
	}
	// Both arrays replace the session's previous data as a whole, 18 entries each.
	session.setIndexData(indexValue);
	session.setPercentileData(percentile);
    }

	/**
	 * Rechnet eine Summe aus den gültigen Werten auf die Gesamtzahl der Werte hoch.
	 */
	private static int interpolate(int sum, int numberValid, int totalNumber) {
	    // No valid values leaves nothing to scale up, so -1 is returned as a marker.
	    if (numberValid == 0)
	        return -1;
	    // Computed in double so the division does not truncate, e.g. sum 20 with 2 of 3 valid
	    // gives 30.0 and 25 with 2 of 3 gives 37.5, rounded half up to 38.
	    BigDecimal value = new BigDecimal((double)sum*totalNumber/numberValid);
	    return value.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();
	}
	
	/**
	 * Two passes: first sizes the result, then copies the rows in order; empty rows add nothing,
	 * so rows of 2, 3, 2, 0 and 2 slots give 9 entries.
	 */
	private static int[] concatenate(int array[][]) {
        int nr = 0;
        for (int i=0; i<array.length; i++) 
            nr += array[i].length;
        int result[] = new int[nr];
        nr = 0;
        for (int i=0; i<array.length; i++) 
            for (int j=0; j<array[i].length; j++) {
                result[nr] = array[i][j];
                nr++;
            }
        return result;
    }
}
