/*
 * Selects the active DataStore from static state: a local store, a lazily created server store,
 * and a location code. Location 1 picks ServerStore, 2 picks ServerStore2, and any other value
 * picks the local store. All instance methods act on this shared static state through the
 * singleton. Backup and restore close the local store, zip or unzip the user directory, report the
 * outcome in a dialog, and then open a new local store.
 */
package de.valmevel.kabc2.computation;

import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.tools.file.FileUtil;

import java.io.IOException;

import javax.swing.JOptionPane;

public class DatabaseConnector 
{
    
    // Connector
    
    private static DatabaseConnector con = null; 
    
    // Datenbanken
    private static DataStore localStore = new LocalStore();
    /**
     * Null while the location is local, and again after disconnect or a switch; getInstance
     * rebuilds it on demand.
     */
    private static DataStore serverStore = null;
    /**
     * 0 means local, 1 ServerStore, 2 ServerStore2. getInstance treats any other value as local.
     */
    private static int location = 0;
    
    private DatabaseConnector(){}
    
    public void backup(String filename)
    {
    	try
    	{
    		// A failure here is swallowed, including a null store, so the backup still runs
    		// against the closed store's files.
    		localStore.disconnect();
    		localStore = null;
    	} catch(Exception ex) {}
		try 
		{
			FileUtil.zipDirectory(TestLabel.getUserDir(), filename, "error.log");
			JOptionPane.showMessageDialog(null, "Die lokale Datenbank wurde gesichert.", "Backup", JOptionPane.INFORMATION_MESSAGE);
		} 
		catch (IllegalArgumentException e)
		{
			JOptionPane.showMessageDialog(null, "Beim Sichern der lokalen Daten ist ein Fehler aufgetreten:\n"
            		+e.getLocalizedMessage(), "Backup-Fehler", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(null, "Beim Sichern der lokalen Daten ist ein Fehler aufgetreten:\n"
            		+e.getLocalizedMessage(), "Backup-Fehler", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
		}
		// A new local store is opened whether or not zipping succeeded.
		localStore = new LocalStore();
    }
    
    public void restore(String backup)
    {
    	try
    	{
    		localStore.disconnect();
    		localStore = null;
    	} catch(Exception ex) {}
    	// A failure is signalled by a false return rather than an exception.
    	boolean success = FileUtil.decompressZip(backup, TestLabel.getUserDir());
    	if(!success)
    	{    		
			JOptionPane.showMessageDialog(null, "Beim Einspielen der lokalen Daten ist ein Fehler aufgetreten.", "Backup-Fehler", JOptionPane.ERROR_MESSAGE);
    	}
    	else
    	{
    		JOptionPane.showMessageDialog(null, "Das Backup wurde lokal eingespielt.", "Backup", JOptionPane.INFORMATION_MESSAGE);
    	}   		
		// Reopens the local store on the files just extracted, or on the old files if extraction
		// failed.
		localStore = new LocalStore();
    }
    
    public static DataStore getInstance()
    {
        if(con==null)
        {
            con = new DatabaseConnector();
        }
        if(location==1)
        {
            // An existing server store is reused as it is. Switching location through
            // setServerDatastore clears it first, so the cached type matches.
            if(serverStore==null)serverStore = new ServerStore();
            return serverStore;
        }
        else if(location==2)
        {
            if(serverStore==null)serverStore = new ServerStore2();
            return serverStore;
        }
        return localStore;
    }
    
    public static DatabaseConnector getConnector()
    {
        if(con==null)
        {
            con = new DatabaseConnector();
        }        
        return con;
    }
    
    public DataStore getServerStore()
    {
        return serverStore;
    }
    
    public DataStore getLocalStore()
    {
        return localStore;
    }
    
    public void setLocalDatastore()
    {
        location = 0;
        // If no server store exists, the resulting NullPointerException is caught, so this call is
        // harmless when the store is already local.
        try{
            serverStore.disconnect();
            serverStore = null;
        } catch (Exception ex){}
    }
    
    public void setServerDatastore(int location)
    {
        try{
            serverStore.disconnect();
            serverStore = null;
        } catch (Exception ex){}
    	DatabaseConnector.location = location;
        DataStore store = null;
        // A location other than 1 or 2 leaves store null, so getInstance then falls back to the
        // local store.
        if(location==2)store = new ServerStore2();
        else if(location==1)store = new ServerStore();
        // Not kept when the user chose the local store, or the settings opened from a failed
        // connection set up another store meanwhile.
        if(serverStore==null && DatabaseConnector.location==location)serverStore = store;
    }
    
    public void setLocation(int location)
    {
        if(location==0)setLocalDatastore();
        else setServerDatastore(location);
    }
    
    public int getLocation()
    {
    	return location;
    }
    
    /**
     * Leaves the location unchanged, so the next getInstance with location 1 or 2 creates a fresh
     * server store.
     */
    public void disconnect()
    {
        if(serverStore!=null)
        {
            serverStore.disconnect();
            serverStore = null;
        }
    }
            
}
