package com.sellaza.widgets;

import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.vox.VoxClient;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Each instance plays one track pattern on its own thread. activeMusic holds the instances whose
 * thread has not yet finished.
 */
public class MusicEngine implements Runnable {

	private static String[] trackArray;
	
	public static void setTracks(String[] tracks) {
		trackArray = tracks;
	}
	
	private static int padding = 0;
	
	private static int lastSequenceID = -1;
	
	/**
	 * The same sequence is ignored while any engine is still listed. lastSequenceID is updated
	 * before the ID is checked, so an unknown ID is still remembered.
	 */
	public static void startTrackSequence(int sequenceID) {
		if (sequenceID == lastSequenceID && activeMusic.size() > 0) {
			// Do nothing, already playing sequence
			return;
		}

		lastSequenceID = sequenceID;
		
		int[] trackPlayPatternNew;
		if (sequenceID == 1) {
			// Values index trackArray. Sequences that use 5 need at least six tracks, and
			// sequences 1 to 5 need five.
			trackPlayPatternNew = new int[]{0,1,0,2,0,3,0,4};
		} else if (sequenceID == 2) {
			trackPlayPatternNew = new int[]{1,2,3,4,1,2,3,4,0};
		} else if (sequenceID == 3) {
			trackPlayPatternNew = new int[]{2,3,4,1,2,3,4,1,0};
		} else if (sequenceID == 4) {
			trackPlayPatternNew = new int[]{3,4,1,2,3,4,1,2,0};
		} else if (sequenceID == 5) {
			trackPlayPatternNew = new int[]{4,1,2,3,4,1,2,3,0};
		} else if (sequenceID == 6) {
			trackPlayPatternNew = new int[]{0,3,5,0,2,3,4};
		} else if (sequenceID == 7) {
			trackPlayPatternNew = new int[]{2,4,3,2,0,5};
		} else if (sequenceID == 8) {
			trackPlayPatternNew = new int[]{3,5,0,3,4,2};
		} else if (sequenceID == 9) {
			trackPlayPatternNew = new int[]{4,3,0,4,5,2};
		} else if (sequenceID == 10) {
			trackPlayPatternNew = new int[]{5,3,0,5,4};
		} else if (sequenceID == 11) {
			trackPlayPatternNew = new int[]{1};
		} else if (sequenceID == 12) {
			trackPlayPatternNew = new int[]{3,5,4,0,2};
		} else {
			SS.debug("Unknown music sequence: "+sequenceID);
			return;
		}
		
		// If the volume is 0, or we're set to not play music, just return.
		if (!(Prefs.getInt("musicVolume",DEFAULT_VOLUME) < 0.001) && Prefs.getBoolean("playMusic", true)) {
			// Old engines only fade, and the new one starts at once, so the two can overlap until
			// the fade ends.
			fadeOutMusic();
			new MusicEngine(trackPlayPatternNew);
		}
	}
	
	/**
	 * Cleanly terminates all playing music so that a silly load/click/skew doesn't occur, 
	 * such as when switching maps.
	 */
	public static void fadeOutMusic() {
		// This only sets a flag. Each engine removes itself from activeMusic when its thread ends.
		synchronized (activeMusic) {
			for (int i=0; i<activeMusic.size(); i++) {
				((MusicEngine)activeMusic.get(i)).fadeOut();
			}
		}
	}
	
	private void fadeOut() {
		fadeOut = true;
	}
	
	public static final int DEFAULT_VOLUME = 70;
	
	private static Vector activeMusic = new Vector();
	private volatile boolean musicShouldBePlaying;
	private volatile boolean fadeOut;
	private int[] trackPlayPattern;
	
	private MusicEngine(int[] newTrackPlayPattern) {
		// The engine is listed before its thread starts, so a repeat call to startTrackSequence
		// sees it straight away.
		fadeOut = false;
		activeMusic.add(this);
		
		// The track play pattern identifies (with indices into trackArray) which songs to play in what order 
		trackPlayPattern = newTrackPlayPattern;
		
		Thread musicThread = new Thread(this,"MusicEngine");
		musicThread.start();
	}
	
	public static boolean isMusicPlaying() {
		synchronized (activeMusic) {
			for (int i=0; i<activeMusic.size(); i++) {
				if (((MusicEngine)activeMusic.get(i)).musicShouldBePlaying) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void run() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		musicShouldBePlaying = true;

		// Loop through the tracks and play all repeatedly
		int trackPlayCount = 0;
		try {
			while (musicShouldBePlaying && !fadeOut) {
				playTrack(trackArray[trackPlayPattern[trackPlayCount]]);
				
				// Move to the next track and if necessary, wrap around
				trackPlayCount = (trackPlayCount + 1) % trackPlayPattern.length;
		
				// Optional delay between tracks.
				if (padding > 0) {
					try {Thread.sleep(padding);} catch(Exception ine) { System.out.println(ine+" while waiting for music padding");}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even after an exception, so a failed engine does not block a restart of its
		// sequence.
		activeMusic.remove(this);
		trackPlayPattern = null;
	}

	/**
	 * Holds the gain in decibels. The fade steps down from the line's current gain, so it starts
	 * from the real volume even after setVolume.
	 */
	float currentGain = 100;
	
	private void playTrack(String musicResourceLocation) throws IOException, UnsupportedAudioFileException, LineUnavailableException {
		AudioInputStream ain = null;
		SourceDataLine line = null;
		try 
		{	
			String path = (SS.isMacintosh? DesktopTool.modernResourcesLocation() : DesktopTool.supportFolderPath())+musicResourceLocation;
			SS.debug("MusicEngine: Loading music from "+path,1);

			// Make a new audio input stream
			ain = AudioSystem.getAudioInputStream(new File(path));
			// Get the format
			AudioFormat format = ain.getFormat();
			// Make an info object
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
	
			// Falls back to 16-bit signed little-endian PCM at the same sample rate and channel
			// count.
			if (!AudioSystem.isLineSupported(info)) 
			{
				// See if need to convert
				AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16,
					format.getChannels(), true, false);  
				ain = AudioSystem.getAudioInputStream(pcm, ain);

				// Update info
				format = ain.getFormat();
				info = new DataLine.Info(SourceDataLine.class, format);
			}

			line = (SourceDataLine)AudioSystem.getLine(info);
			line.open(format);
			// setVolume adjusts this line, which is the most recently opened one.
			lastLine = line;
			int framesize = format.getFrameSize();
			// Buffer of 4096 frames
			byte[] buffer = new byte[4096*framesize];
			int numbytes = 0;
			boolean started = false;

			while (musicShouldBePlaying) 
			{
				if (fadeOut) {
					FloatControl gainControl = (FloatControl)line.getControl(FloatControl.Type.MASTER_GAIN);
					// Lowers the gain 0.5 dB per buffer and stops below -20 dB; from 0 dB that
					// takes 41 buffers.
					currentGain = gainControl.getValue() - .5f;
					if (currentGain < -20) {
						musicShouldBePlaying = false;
						return;
					}
					gainControl.setValue(currentGain);
				}
				// While paused the line stays open and the flag is checked once a second.
				while (pausedInBackground) {
					try {Thread.sleep(1000);} catch(InterruptedException ine) { System.out.println(ine+" while music is paused");}
				}
				int bytesread =
					ain.read(buffer, numbytes, buffer.length - numbytes);

				// At end of stream this leaves the loop so the line drains; finally then closes the
				// line and stream.
				if (bytesread == -1) {SS.debug("MusicEngine: end of music bytes",1); break;} 

				numbytes += bytesread;

				// Start the line and set its volume after the first read
				if (!started) {
					line.start();
					// A volume of 70 gives 0.7, and 20·log10(0.7) is about -3.1 dB.
					double gain = Prefs.getInt("musicVolume",DEFAULT_VOLUME) / 100.0;
					FloatControl gainControl = (FloatControl) 
						line.getControl(FloatControl.Type.MASTER_GAIN);
					float dB = (float)
						(Math.log(gain) / Math.log(10.0) * 20.0);
					currentGain = dB;
					gainControl.setValue(dB);
					started = true;
				}

				// Write only whole number of frames.
				int bytestowrite = (numbytes / framesize) * framesize;
				line.write(buffer, 0, bytestowrite);
				
				// Preserve bytes that don't fit in a complete frame.
				int remaining = numbytes - bytestowrite;
				if (remaining > 0)
					System.arraycopy(buffer, bytestowrite, buffer, 0, remaining);
				numbytes = remaining;
			}	

			// Let anything left in the buffer play
			line.drain();
		}
		catch (UnsupportedAudioFileException e)
			{System.out.println("MusicEngine: UnsupportedAudioFileException: "+e); throw e;}
		catch (NullPointerException enull)
		{
			// On a NullPointerException, clean up and retry the track.
			System.out.println("MusicEngine: playTrack startup glitch: "+enull);
			try {
				if (line != null) line.close();
			} catch (Exception exx) {
				System.out.println("MusicEngine: playTrack1: "+exx);
			}
			try {
				if (ain != null) ain.close();
			} catch (Exception exx) {
				System.out.println("MusicEngine: playTrack2: "+exx);
			}
			try {Thread.sleep(500);} catch (Exception exx) {System.out.println("MusicEngine: playTrack3: "+exx);};
			playTrack(musicResourceLocation);
		}
		finally
		{
			// We are done
			if (line != null) line.close();
			if (ain != null) ain.close();
			line = null;
			ain = null;
		}
	}
	
	// Volume and pause methods
	
	private static boolean pausedInBackground = false;
	private static SourceDataLine lastLine;
	
	/**
	 * Method to make sure that the music stops while the app is in the background
	 */
	public static void pause() {
		pausedInBackground = true;
	}

	public static void resume() {
		pausedInBackground = false;
	}
	
	public static void setVolume() {
		// Same conversion from percent to decibels as in playTrack.
		double gain = Prefs.getInt("musicVolume",DEFAULT_VOLUME) / 100.0;
		System.out.println("MusicEngine.setVolume with new gain: " + gain);
		if (lastLine != null && lastLine.isOpen()) {
			SourceDataLine line = lastLine;
			FloatControl gainControl = (FloatControl) 
				line.getControl(FloatControl.Type.MASTER_GAIN);
			float dB = (float)
				(Math.log(gain) / Math.log(10.0) * 20.0);
			gainControl.setValue(Math.max(dB, gainControl.getMinimum()));
			System.out.println("MusicEngine: Set volume gain at "+gain);
			// A volume of 0 pauses playback rather than closing the line. A nonzero volume resumes
			// only if playback is paused.
			if (gain < 0.001) {
				System.out.println("MusicEngine: Music is pausing since the volume is now 0");
				pause();
			} else if (pausedInBackground) {
				System.out.println("MusicEngine: Music is resuming since the volume is no longer 0");
				resume();
			}
		} else if (gain > .001) {
			// No line is open. Restart.
			System.out.println("MusicEngine.setVolume is starting a new track sequence");
			// Vox picks the sequence from the selected map. Otherwise the last one replays, and
			// the initial -1 is just logged as unknown.
			if (SSApp.isVox) {
				startTrackSequence(VoxClient.musicSequenceForMap(Prefs.get("mapSelector", "Tutorial Map")));
			} else {
				startTrackSequence(lastSequenceID);
			}
		} else {
			System.out.println("MusicEngine.setVolume is doing nothing");
		}
	}
}
