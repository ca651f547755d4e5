/*
 * Defines the storage contract for persons and test sessions. DatabaseConnector hands out the
 * local store or one of two server stores through this contract, so callers work the same way
 * against any of them. Inserts return a long id; updates and removals return a String.
 */
package de.valmevel.kabc2.computation;

import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.PersonLabel;
import de.valmevel.kabc2.data.SessionLabel;
import de.valmevel.kabc2.data.TestSession;

import java.util.ArrayList;

public interface DataStore
{
    public boolean isConnected();
    
    public void disconnect();
    
    public String removeTestSession(long id);
    
    public String updateTestSession(TestSession session);
    
    public long insertTestSession(TestSession data);
    
    public long insertTestSession(long index,TestSession data);
    
    public String removePerson(long id);
    
    public long[] getTestSessionIndexes();
    
    public long[] getTestSessionIndexes(long id);
    
    public TestSession[] getTestSessions(long id);
    
    public TestSession getTestSession(long id);
    
    public Person getPerson(long id);
    
    public ArrayList<SessionLabel> getTestSessionLabels(long id);
    
    public ArrayList<PersonLabel> getPersonLabels();
    
    public String updatePerson(Person person);
    
    public long insertPerson(Person person);
            
}
