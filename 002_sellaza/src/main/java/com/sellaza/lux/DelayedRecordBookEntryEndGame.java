package com.sellaza.lux;

import com.sellaza.tools.Prefs;

import java.util.prefs.Preferences;

public class DelayedRecordBookEntryEndGame implements Runnable
{
	private String[] names;
	private String[] agents;
	private int winner;
	
	/**
	 * Only theAgents.length entries are copied, so theNames needs at least that many entries.
	 */
	public DelayedRecordBookEntryEndGame(String[] theNames,String[] theAgents,int theWinner)
	{
		this.winner = theWinner;
		this.names = new String[theNames.length];
		this.agents = new String[theAgents.length];
		
		for(int i=0; i<theAgents.length; i++)
		{
			this.names[i] = theNames[i];
			this.agents[i] = theAgents[i];
		}
	}
	
	@Override
	public void run() 
	{
    	// Runs as a low-priority task. An interrupted wait is only logged, and the counts are
    	// still written.
    	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    	
		long delay = 5000;
		try 
		{
	        	Thread.sleep(delay);
		} 
		catch (InterruptedException ex) 
		{
	        	ex.printStackTrace();
	    }
	    
		Preferences prefs = Preferences.userNodeForPackage(LuxWorld.class).node("RecordBook");
		
		for(int i=0; i<agents.length; i++)
		{
			// Number of Games Played (by Name)
			int temp = prefs.getInt("ngp_"+this.names[i],0);
			prefs.putInt("ngp_"+this.names[i],temp+1);
			
			// Number of Games Played (by Agent)
			temp = prefs.getInt("agp_"+this.agents[i],0);
			prefs.putInt("agp_"+this.agents[i],temp+1);
			
			// Determine if this agent won
			if(i == this.winner)
			{
				// Number of Games Won (by Agent)
				temp = prefs.getInt("agw_"+this.agents[i],0);
				prefs.putInt("agw_"+this.agents[i],temp+1);
				
				// Number of Games Won (by Name)
				temp = prefs.getInt("ngw_"+this.names[i],0);
				prefs.putInt("ngw_"+this.names[i],temp+1);
			}
		}
		
		// Ensure the Preferences are written out
		Prefs.flush(prefs);
	}
	
}
