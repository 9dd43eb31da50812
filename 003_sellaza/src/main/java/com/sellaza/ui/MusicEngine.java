/*
 * Plays looping background music, one engine per thread. startTrackSequence maps a sequence number
 * to a list of indices into trackNames, asks every running engine to fade out and creates a new
 * engine. The new engine's thread waits for all older threads to end before it plays its tracks in
 * turn. All engines share static state: activeEngines lists live engines in start order, paused
 * holds every player in a sleep loop, and openLine is the most recently opened line, which
 * applyVolume uses. setTrackNames must be called before any sequence starts.
 */
package com.sellaza.ui;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import com.sellaza.tools.AppPaths;
import com.sellaza.tools.Debug;
import com.sellaza.tools.Preferences2;
import com.sellaza.vox.GameClientFrame;

public class MusicEngine implements Runnable
{
    /**
     * Every index a sequence uses must be valid here; sequence 21 reaches index 11, so it needs at
     * least 12 names.
     */
    private static String[] trackNames;
    private Thread thread; // thread which is playing the music.
    public static final int DEFAULT_VOLUME = 70;
    private static int paddingMillis = 0; // time between songs
    /**
     * Stays -1 until a sequence is chosen, and is used to skip restarting the same music.
     */
    private static int currentSequence = -1;
    /**
     * Engines add themselves in the constructor and remove themselves when run ends, so the list
     * order is the order in which they play.
     */
    private static Vector activeEngines;
    static
    {
        activeEngines = new Vector();
    }
    /**
     * Both flags cross threads: callers set stopRequested, and isAnyPlaying reads playing, so both
     * are volatile.
     */
    private volatile boolean playing; // is music currently being played?
    private volatile boolean stopRequested; // Indicates whether we are to stop playing or not, set by main thread.
    private int[] sequence;
    /**
     * Holds the current gain in decibels once a track starts; the starting 100 is always replaced
     * before it is used.
     */
    float gain = 100;
    private static boolean paused = false;
    private static SourceDataLine openLine;

    public static void setTrackNames(String[] names)
    {
        trackNames = names;
    }
    // ----------------------------------------------------------------
    // You can call this from the main thread to get some music playing.

    public static void startTrackSequence(int sequence)
    {
        // Asking for the sequence already set while any engine is listed keeps the current music
        // instead of restarting it.
        if (sequence == currentSequence && activeEngines.size() > 0)
            return;

        currentSequence = sequence;

        System.out.println("MusicEngine: startTrackSequence: " + sequence);

        int[] music;

        // Each known number maps to track indices that are played in order and then repeated;
        // sequence 1, for example, plays track 0 between each of tracks 1 to 4.
        if (sequence == 1)
            music = new int[]{0, 1, 0, 2, 0, 3, 0, 4};
        else if (sequence == 2)
        {
            music = new int[]{1, 2, 3, 4, 1, 2, 3, 4, 0};
        }
        else if (sequence == 3)
        {
            music = new int[]{2, 3, 4, 1, 2, 3, 4, 1, 0};
        }
        else if (sequence == 4)
        {
            music = new int[]{3, 4, 1, 2, 3, 4, 1, 2, 0};
        }
        else if (sequence == 5)
        {
            music = new int[]{4, 1, 2, 3, 4, 1, 2, 3, 0};
        }
        else if (sequence == 6)
        {
            music = new int[]{0, 3, 5, 0, 2, 3, 4};
        }
        else if (sequence == 7)
        {
            music = new int[]{2, 4, 3, 2, 0, 5};
        }
        else if (sequence == 8)
        {
            music = new int[]{3, 5, 0, 3, 4, 2};
        }
        else if (sequence == 9)
        {
            music = new int[]{4, 3, 0, 4, 5, 2};
        }
        else if (sequence == 10)
        {
            music = new int[]{5, 3, 0, 5, 4};
        }
        else if (sequence == 11)
        {
            music = new int[]{1};
        }
        else if (sequence == 12)
        {
            music = new int[]{3, 5, 4, 0, 2};
        }
        else if (sequence == 21)
        {
            int[] intro = {0, 0, 1, 0, 0, 2, 0, 0, 3};
            int[] loop = {0, 5, 7, 0, 5, 6, 1, 2, 3, 0, 7, 8, 9, 10, 11};
            music = loop;
        }
        else if (sequence == 22)
            music = new int[]{4};
        else if (sequence == 23)
            music = new int[]{1, 2, 3};
        else if (sequence == 24)
            music = new int[]{2, 1, 3};
        else if (sequence == 25)
            music = new int[]{3, 2, 1};
        else if (sequence == 30)
        {
            music = new int[]{1, 2, 3, 6};
        }
        else if (sequence == 31)
            music = new int[]{8, 9, 10, 11, 7};
        else if (sequence == 32)
            music = new int[]{9, 8, 11, 10, 7};
        else if (sequence == 33)
            music = new int[]{10, 1, 2, 3, 6, 7, 8, 9, 10, 11};
        else if (sequence == 34)
            music = new int[]{2, 1, 5, 6, 3};
        else if (sequence == 35)
            music = new int[]{6, 1, 2, 3, 5};
        else if (sequence == 36)
            music = new int[]{3, 2, 1, 6};
        else if (sequence == 37)
            music = new int[]{10, 2, 1, 3};
        else if (sequence == 38)
            music = new int[]{10, 2, 1, 3};
        else
        {
            // An unknown number leaves running music alone, but currentSequence has already been
            // replaced.
            Debug.log("Unknown music sequence: " + sequence);
            return;
        }

        // A zero or negative volume, or music turned off, starts nothing, yet currentSequence is
        // kept, so applyVolume can start this sequence later.
        if (Preferences2.getInt("musicVolume", DEFAULT_VOLUME) < 0.001)
        {
            return;
        }
        if (!Preferences2.getBoolean("playMusic", true))
        {
            return;
        }

        // Old engines are only flagged here, not waited for; the new engine's thread does the
        // waiting in run, so this call returns at once.
        requestStopAll();

        new MusicEngine(music);
    }

    /**
     * Events 0 to 8 map to sequences 30 to 38, and any other value plays nothing.
     */
    public static void playEventMusic(int event)
    {
        if (event == 0)
        {
            startTrackSequence(30);

        }
        if (event == 1)
        {
            startTrackSequence(31);
        }
        if (event == 2)
        {
            startTrackSequence(32);
        }
        if (event == 3)
        {
            startTrackSequence(33);
        }
        if (event == 4)
        {
            startTrackSequence(34);
        }
        if (event == 5)
        {
            startTrackSequence(35);
        }
        if (event == 6)
        {
            startTrackSequence(36);
        }
        if (event == 7)
        {
            startTrackSequence(37);
        }
        if (event == 8)
        {
            startTrackSequence(38);
        }

    }

    public static void stopAllAndJoin()
    {
        // While music is paused, every player sits in its sleep loop and cannot reach the fade, so
        // waiting would only use up the timeouts.
        if (paused)
            return;

        // Goes newest first, giving each engine up to 2 seconds to fade and end.
        for (int i = activeEngines.size() - 1; i > -1; i--)
        {
            MusicEngine engine = (MusicEngine) activeEngines.get(i);
            engine.requestStop();

            try
            {
                engine.thread.join(2000);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only sets each engine's flag; each engine then fades out on its own thread over its next
     * buffer passes.
     */
    public static void requestStopAll()
    {
        synchronized (activeEngines)
        {
            for (int i = 0; i < activeEngines.size(); i++)
            {
                MusicEngine engine = (MusicEngine) activeEngines.get(i);
                engine.requestStop();
            }
        }
    }

    /**
     * Set the stopRequested variable to true. The running thread will then stop.
     */
    private void requestStop()
    {
        stopRequested = true;
    }

    /**
     * The engine joins activeEngines here, before its run starts, so a later stop reaches it.
     */
    private MusicEngine(int[] music)
    {
        sequence = music;
        activeEngines.add(this);
        thread = new Thread(this, "MusicEngine");
        thread.start();
    }

    /**
     * An engine counts only after it has finished waiting for older engines, and playing is
     * cleared only when a fade ends, not when a track ends.
     */
    public static boolean isAnyPlaying()
    {
        synchronized (activeEngines)
        {
            for (int i = 0; i < activeEngines.size(); i++)
            {
                MusicEngine engine = (MusicEngine) activeEngines.get(i);
                if (engine.playing)
                    return true;
            }
        }
        return false;
    }

    /**
     * Waits for the earlier engines to finish, then plays the tracks
     * of the sequence in a loop until stopped.
     */
    public void run()
    {
        // A snapshot is taken because engines remove themselves while others read the list. The
        // entries before this engine are older ones, and they are joined without a timeout, so all
        // of them must end before this one plays.
        Object[] earlier = activeEngines.toArray();
        int self = Arrays.asList(earlier).indexOf(this);
        for (int i = self - 1; i > -1; i--)
        {
            MusicEngine engine = (MusicEngine) earlier[i];
            try
            {
                engine.thread.join();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        playing = true;
        int i = 0;
        try
        {
            // Example with 8 tracks: after index 7 the modulo brings i back to 0, so the sequence
            // loops until a stop or until playFile throws.
            while (playing && !stopRequested)
            {
                playFile(trackNames[sequence[i]]);
                i = (i + 1) % sequence.length;

                if (paddingMillis > 0)
                {
                    try
                    {
                        Thread.sleep(paddingMillis);
                    }
                    catch (Exception e)
                    {
                        System.out.println(e + " while waiting for music padding");
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Removing itself lets a later startTrackSequence with the same number start new music.
        activeEngines.remove(this);
        sequence = null;
        thread = null;
    }

    /**
     * Plays all the bytes in the specified file. Returns when song has been fully played.
     */
    private void playFile(String track) throws java.io.IOException, UnsupportedAudioFileException, LineUnavailableException
    {
        AudioInputStream audioInputStream = null;
        SourceDataLine line = null;
        try
        {
            // Example: track name t gives the chosen root, then Music, then the platform separator
            // and t.
            String musicDir = Debug.ONLINE_MODE ? AppPaths.getOnlinePath() : AppPaths.getLocalPath();
            String path = musicDir + "Music" + File.separator + track;
            Debug.log("MusicEngine: Loading music from " + path);

            audioInputStream = AudioSystem.getAudioInputStream(new File(path));
            AudioFormat format = audioInputStream.getFormat();
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

            // When no line can play the file's format, the stream is converted to 16-bit signed
            // little-endian PCM at the same sample rate and channel count.
            if (!AudioSystem.isLineSupported(info))
            {
                // Then decode to signed PCM
                System.out.println("MUSIC MUST BE TRANSCODED");
                AudioFormat destFormat = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
                AudioInputStream new_ais = AudioSystem.getAudioInputStream(destFormat, audioInputStream);
                audioInputStream = new_ais;
                format = audioInputStream.getFormat();
                info = new DataLine.Info(SourceDataLine.class, format);
            }

            line = (SourceDataLine) AudioSystem.getLine(info);
            line.open(format);
            // Publishing the line lets applyVolume change its gain from another thread.
            openLine = line;
            int frameSize = format.getFrameSize();

            // Example: 16-bit stereo has 4-byte frames, giving a 16384-byte buffer that holds 4096
            // frames.
            byte[] buf = new byte[4096 * frameSize]; // The buffer through which we'll read the chunk.

            int bufLength = 0; // amount of bytes currently in the buffer
            int read; // number of bytes we just read from the data source.
            boolean started = false;

            // This loop ends either:
            // 1. When all bytes have been read.
            // 2. After fading out and the lowest gain is reached.
            while (playing)
            {
                if (stopRequested)
                {
                    // Fade the music out by lowering the gain on each pass.
                    FloatControl gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
                    // Each pass lowers the gain by 0.7 dB and stops once it falls below -20 dB.
                    // Starting from 0 dB that takes 29 passes, each of which also reads and writes
                    // one buffer. The return skips drain, and finally closes the line.
                    gain = gainControl.getValue() - 0.7f;
                    if (gain < -20.0f)
                    {
                        // We're no longer going to be playing
                        playing = false;
                        return;
                    }
                    gainControl.setValue(gain);
                }
                // paused is checked again every second, and the line stays open meanwhile.
                while (paused)
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        System.out.println(e + " while music is paused");
                    }
                }


                // This is a blocking method.
                read = audioInputStream.read(buf, bufLength, buf.length - bufLength); // reads from bufLength until end
                // drain waits until the queued audio has played, so the next track starts only
                // after this one ends.
                if (read == -1)
                {
                    Debug.log("MusicEngine: end of music bytes", 1);
                    line.drain();
                    return; // end of file
                }
                bufLength += read;

                // This section plays the buffer that is currently stored in the memory.
                if (!started)
                {
                    // Gain is set once per track from the saved volume v as 20 times log10(v/100)
                    // dB. Example: a volume of 70 gives about -3.1 dB, and 100 gives 0 dB.
                    line.start();
                    started = true;
                    double new_value = Preferences2.getInt("musicVolume", DEFAULT_VOLUME) / 100.0;
                    FloatControl gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
                    gain = (float) (Math.log(new_value) / Math.log(10.0) * 20.0);
                    gainControl.setValue(gain);
                }

                // Example: 10 bytes with 4-byte frames writes 8 bytes and moves the 2 left over to
                // the front for the next read.
                int writable = (bufLength / frameSize) * frameSize; // do not write partial frames
                line.write(buf, 0, writable);
                bufLength -= writable; // move leftover to front
                if (bufLength > 0)
                    System.arraycopy(buf, writable, buf, 0, bufLength);
            }
            line.drain();
        }
        catch (UnsupportedAudioFileException e)
        {
            System.out.println("MusicEngine: UnsupportedAudioFileException: " + e);
            throw e;
        }
        catch (NullPointerException npe)
        {
            // Closes what was opened, waits 500 ms and plays the same track again by recursion;
            // the finally block below still runs for this call.
            System.out.println("MusicEngine: playTrack startup glitch: " + npe);

            try
            {
                if (line != null)
                    line.close();
            }
            catch (Exception e2)
            {
                System.out.println("MusicEngine: playTrack1: " + e2);
            }
            try
            {
                if (audioInputStream != null)
                    audioInputStream.close();
            }
            catch (Exception e2)
            {
                System.out.println("MusicEngine: playTrack2: " + e2);
            }
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e2)
            {
                System.out.println("MusicEngine: playTrack3: " + e2);
            }

            playFile(track);
        }
        // I/O exceptions and LineUnavailableExceptions are passed to the caller.
        finally
        {
            // Runs on every exit, including the end of the stream, the end of a fade and any
            // exception.
            if (line != null)
                line.close();
            if (audioInputStream != null)
                audioInputStream.close();

            // some memory cleanup hack
            audioInputStream = null;
            line = null;
        }
    }

    /**
     * Only sets the flag; each player stops feeding its line at its next check and then waits.
     */
    public static void pauseAll()
    {
        paused = true;
    }

    public static void resumeAll()
    {
        paused = false;
    }

    /**
     * Applies the saved volume to the open line, clamped at the control's minimum; a volume of 0
     * pauses every engine, and a positive one resumes them. With no open line and a positive
     * volume it starts music instead. In the vox variant that is the sequence for the saved map;
     * otherwise it is the last requested sequence, which does nothing while that is still -1.
     */
    public static void applyVolume()
    {
        double new_value = Preferences2.getInt("musicVolume", DEFAULT_VOLUME) / 100.0;
        System.out.println("MusicEngine.setVolume with new gain: " + new_value);
        if (openLine != null && openLine.isOpen())
        {
            FloatControl gainControl = (FloatControl) openLine.getControl(FloatControl.Type.MASTER_GAIN);
            // Example: a volume of 50 gives 20 times log10(0.5), about -6.0 dB.
            float f = (float) (Math.log(new_value) / Math.log(10.0) * 20.0);
            // a volume of 0 gives -Infinity, which the control does not accept
            gainControl.setValue(Math.max(f, gainControl.getMinimum()));
            System.out.println("MusicEngine: Set volume gain at " + new_value);
            if (new_value < 0.001)
            {
                System.out.println("MusicEngine: Music is pausing since the volume is now 0");
                pauseAll();
            }
            else if (paused)
            {
                System.out.println("MusicEngine: Music is resuming since the volume is no longer 0");
                resumeAll();
            }
        }
        else if (new_value > 0.001)
        {
            System.out.println("MusicEngine.setVolume is starting a new track sequence");
            if (AppConfig.isVox)
                startTrackSequence(GameClientFrame.getMusicSequence(Preferences2.getString("mapSelector", "Tutorial Map")));
            else
                startTrackSequence(currentSequence);
        }
        else
            System.out.println("MusicEngine.setVolume is doing nothing");
    }

}
