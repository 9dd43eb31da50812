package com.sellaza.widgets;

import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;

import java.io.File;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;

/**
 * One short sound from the "Sounds" folder next to the music (the support folder, or the bundle
 * resources on the Mac, as MusicEngine uses). The file is read on the first play, so effects can be
 * made before the support folder is known. A missing or unreadable file, or a machine without an
 * audio device, leaves the effect silent: none of these methods throws.
 * Callers check the sound preferences themselves before calling play.
 */
public class SoundEffect {

	/**
	 * A factor on the clip's own loudness: 1.0 plays it as recorded, 0 silences every effect.
	 * Negative until set, and then read from the saved slider value on the first play.
	 */
	private static double soundVolume = -1;

	private String fileName;
	private Clip clip;
	private boolean loadTried = false;
	private boolean looping = false;

	public SoundEffect(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Sets the volume of all effects, as a factor (the sliders give 0 to 1.8 or 2.0).
	 * It applies from the next play on.
	 */
	public static void setSoundVolume(double volume) {
		soundVolume = volume;
	}

	private static double getSoundVolume() {
		if (soundVolume < 0) {
			// Each game keeps its slider under its own key, in percent.
			soundVolume = Prefs.getInt(SSApp.isVox ? "soundVolume" : "volume", 100) / 100.0;
		}
		return soundVolume;
	}

	public void play() {
		play(false);
	}

	/**
	 * Plays the sound from its start. If it is still playing, restart decides: true starts it
	 * over, false lets the running play finish and plays nothing more.
	 */
	public synchronized void play(boolean restart) {
		Clip c = getClip();
		if (c == null || getSoundVolume() <= 0)
			return;
		try {
			if (c.isActive()) {
				if (!restart)
					return;
				c.stop();
			}
			looping = false;
			applyVolume(c);
			c.setFramePosition(0);
			c.start();
		}
		catch (Exception e) {
			SS.debug("SoundEffect: could not play " + fileName + ": " + e);
		}
	}

	/**
	 * Plays a clip from an address (an agent's audio) at the effects' volume, and returns when it
	 * has finished. The caller runs it on its own thread and catches what it throws.
	 */
	public static void play(URL url) throws Exception {
		if (getSoundVolume() <= 0)
			return;
		AudioInputStream in = AudioSystem.getAudioInputStream(url);
		try {
			Clip c = (Clip)AudioSystem.getLine(new DataLine.Info(Clip.class, in.getFormat()));
			c.open(in);
			applyVolume(c);
			c.start();
			Thread.sleep(c.getMicrosecondLength() / 1000);
			c.close();
		}
		finally {
			in.close();
		}
	}

	/**
	 * Plays the sound over and over until stopLooping. Does nothing while it is already looping.
	 */
	public synchronized void startLooping() {
		Clip c = getClip();
		if (c == null || getSoundVolume() <= 0)
			return;
		if (looping && c.isActive())
			return;
		try {
			c.stop();
			applyVolume(c);
			c.setFramePosition(0);
			c.loop(Clip.LOOP_CONTINUOUSLY);
			looping = true;
		}
		catch (Exception e) {
			SS.debug("SoundEffect: could not loop " + fileName + ": " + e);
		}
	}

	/**
	 * Stops a sound started by startLooping. A sound started by play is left to finish.
	 */
	public synchronized void stopLooping() {
		if (!looping)
			return;
		looping = false;
		try {
			clip.stop();
		}
		catch (Exception e) {
			SS.debug("SoundEffect: could not stop " + fileName + ": " + e);
		}
	}

	/**
	 * True while the sound is playing.
	 */
	public synchronized boolean isActive() {
		return clip != null && clip.isActive();
	}

	/**
	 * Loads the clip on the first call. After a failed load it stays null, and the load is not
	 * tried again.
	 */
	private Clip getClip() {
		if (loadTried)
			return clip;
		loadTried = true;

		File file = null;
		AudioInputStream in = null;
		try {
			file = new File((SS.isMacintosh ? DesktopTool.modernResourcesLocation() : DesktopTool.supportFolderPath()) + "Sounds" + File.separator + fileName);
			if (!file.exists()) {
				SS.debug("SoundEffect: no sound file " + file);
				return null;
			}
			in = AudioSystem.getAudioInputStream(file);
			AudioFormat format = in.getFormat();
			// Compressed formats are turned into 16-bit signed PCM, which every clip can play.
			if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
				format = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
				in = AudioSystem.getAudioInputStream(format, in);
			}
			Clip newClip = (Clip)AudioSystem.getLine(new DataLine.Info(Clip.class, format));
			newClip.open(in);
			clip = newClip;
		}
		catch (Exception e) {
			// Also reached when there is no audio device, or the support folder cannot be found.
			SS.debug("SoundEffect: could not load " + fileName + " (" + file + "): " + e);
		}
		finally {
			try {
				if (in != null)
					in.close();
			}
			catch (Exception e) {}
		}
		return clip;
	}

	/**
	 * Sets the clip's gain from the volume factor, in decibels (a factor of 0.5 is about -6 dB),
	 * kept inside what the line allows.
	 */
	private static void applyVolume(Clip c) {
		if (!c.isControlSupported(FloatControl.Type.MASTER_GAIN))
			return;
		FloatControl gain = (FloatControl)c.getControl(FloatControl.Type.MASTER_GAIN);
		float dB = (float)(Math.log(getSoundVolume()) / Math.log(10.0) * 20.0);
		gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), dB)));
	}
}
