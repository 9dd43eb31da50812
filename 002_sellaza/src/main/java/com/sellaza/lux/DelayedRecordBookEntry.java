package com.sellaza.lux;

import com.sellaza.tools.Prefs;

import java.util.prefs.Preferences;

public class DelayedRecordBookEntry implements Runnable
{
	private int player;
	private int position;
	private int gameRound;	
	private String name;
	private String type;
	
	public DelayedRecordBookEntry(int player,int position,String name,String type,int gameRound)
	{
		this.player = player;
		this.position = position;
		this.gameRound = gameRound;
		this.name = name;
		this.type = type;
	}
	
	@Override
	public void run() 
	{
    	// Runs as a low-priority task. An interrupted wait is only logged, and the counts are
    	// still written.
    	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    	
	    long delay = 2000;
		try 
		{
	        	Thread.sleep(delay);
		} 
		catch (InterruptedException ex) 
		{
	        	ex.printStackTrace();
	    }
	    
		Preferences prefs = Preferences.userNodeForPackage(LuxWorld.class).node("RecordBook");
		
		// Number of RoundsToWrast
		int temp = prefs.getInt("nrt_"+name,0);
		prefs.putInt("nrt_"+name,temp+gameRound);
		
		// Average Rounds to Wrast
		temp = prefs.getInt("art_"+type,0);
		// These keys hold running sums, not averages. Rounds of 12 and 18 give art=30 and ansgr=2,
		// so the average is 15.
		prefs.putInt("art_"+type,temp+gameRound);
		
		// Number of Singles games Round to Wrast
		temp = prefs.getInt("nnsgr_"+name,0);
		prefs.putInt("nnsgr_"+name,temp+1);
		
		// Average Singles games Round to Wrast
		temp = prefs.getInt("ansgr_"+type,0);
		prefs.putInt("ansgr_"+type,temp+1);
		
		// Number of Position Taken
		temp = prefs.getInt("npt_"+name,0);
		// Positions add up the same way. Divide the npt_ sum by nnsgr_ for the same name.
		prefs.putInt("npt_"+name,temp+position);
		
		// Average Position Taken
		temp = prefs.getInt("apt_"+type,0);
		prefs.putInt("apt_"+type,temp+position);
		
		// Ensure the Preferences are written out
		Prefs.flush(prefs);
	}
}
