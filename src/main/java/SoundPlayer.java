import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MIDI sounds that are loaded from the jar.
 *
 * All sources are read into memory up front; one player at a time
 * is created from that data, either for a single play or a loop.
 */
public final class SoundPlayer implements PlayerListener {

    /**
     * Whether the current sound is played only once.
     */
    private boolean oneShot = true;

    /**
     * Index of the volume [0-100] in values.
     */
    public static int volumeIndex = 1;

    /**
     * Index of the player state (0/PREFETCHED/STARTED) in values.
     */
    public static int stateIndex = 2;

    /**
     * Current source in sounds object for
     * which this object does the playing.
     */
    public int currentSource = -1;

    /**
     * Index 0 is unused. volumeIndex holds the volume and stateIndex the last state this class
     * recorded.
     */
    public int[] values;

    /**
     * Source last requested by playLoop().
     */
    private int requestedSource = 0;

    private String[] paths = null;

    /**
     * MIDI data for each source of this player.
     */
    private byte[][] midiData = null;
    
    private Player player;

    // Empty constructor, call loadSources before playing.
    public SoundPlayer ()
    {
    }

    // Load the given sound sources.
    public SoundPlayer(String[] paths) {

        loadSources(paths);
    }
 

    /**
     * Paths get a leading '/' unless one is present, and always ".mid": "theme" becomes
     * "/theme.mid". Returns false if any resource fails, though the rest still load. The recorded
     * state and the volume restart, the volume at 100.
     */
    public final synchronized boolean loadSources (String[] paths)
    {
        boolean result = true;
        try {
            // Add prefix and suffix to the sound sources.
        	this.paths = new String[paths.length];
            for (int i = 0; i < paths.length; i++) {
                if (paths[i].indexOf('/') != 0)
                	this.paths[i] = "/"+paths[i]+".mid";
                else
                	this.paths[i] = paths[i]+".mid";
            }
            values = new int[3];
            values[volumeIndex] = 100;

            // Copy in midi data.
            midiData = new byte[this.paths.length][];
            // A missing resource leaves a null entry, which makes allocatePlayer() fail for that
            // source.
            for (int i = 0; i < this.paths.length; i++)
                if ((midiData[i] = readResource(this.paths[i])) == null)
                    result = false;
       } catch (Exception e) {
            result = false;
        }

        return result;
    }

    // Creates the player for the given source and prepares it.
    public final synchronized boolean allocatePlayer (int source)
    {
        // Returns false only if the data cannot be opened or the player cannot be created.
        // Failures to realize, prefetch, add the listener or close are ignored.
        boolean result = true;

        try {

            // A fresh stream over the in-memory data each time, so a source can be replayed any
            // number of times.
            InputStream is = openStream (source);

            player = Manager.createPlayer (is, "audio/midi");

            // Try to prefetch everything.
            try {
                player.realize ();
            } catch (Exception e) {
            }
            try {
                player.prefetch ();
            } catch (Exception e) {
            }

            // And try to add a listener.
            try {
                player.addPlayerListener (this);

            } catch (Exception e) {
            }

            // Now we're ready to go.

            // Close the stream.
            try {
                is.close ();
            } catch (Exception e) {
            }

            // Set the volume.
            setVolume (values[volumeIndex]);

            // Yield to others.
            Thread.yield ();

        }
        catch (Exception e) {
            result = false;
        }

        return result;
    }

    // Helper function, playOnce and playLoop call this
    // with the number of loops to play.
    private synchronized boolean play(int source, int noOfLoops)
    {
        // Returns false without restarting while anything is recorded as playing, even for a
        // different source.
        boolean result = true;

        try {

            // Get the current state for faster comparison.
            int currentState = getState();

            // Do nothing if we're already running.
            if (currentState == Player.STARTED)
                return false;

            // Close the player if another source is requested.
            if (currentSource != source)
                closePlayer();

            // Check if we have a valid player.
            // If not, allocate the player. if that fails,
            // return false.
            if  ((player == null) ||
                 ((currentState != Player.STARTED) &&
                  (currentState != Player.PREFETCHED)) ){
                // Reallocates when no player exists or the recorded state is not prefetched. A
                // finished one-shot is marked prefetched and reused.
                result = allocatePlayer(source);
                if (!result)
                    return result;
            }

            // Set the number of loops.
            player.setLoopCount(noOfLoops);

            // Finally start playing. Set to running...
            player.start();
            // Recorded by hand, because getState() reads this value instead of asking the player.
            // A loop count of -1 from playLoop() repeats indefinitely.
            values[stateIndex] = Player.STARTED;
            currentSource = source;
        }
        catch (Exception e) {
            // Any failure leaves no player behind.
            closePlayer();
            result = false;
        }

        return result;
    }

    // Close and deallocate the player. Make sure variables are set
    // correctly after this. You can then allocate another player with
    // allocatePlayer at any time.
    public final synchronized void closePlayer()
    {

        // Each release step is guarded on its own, so one failure does not skip the rest.
        try {
            int currentState = getState();

            if (player == null){
                return;
            }

            // Stop it if needed.
            if (currentState == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }

            // Take away a listener.
            try {
                player.removePlayerListener(this);
            } catch (Exception e) {
            }

            // Try to deallocate the player.
            try {
                player.deallocate();
            } catch (Exception e) {
            }

            // Try to close.
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;

            // Finish off by setting this state.
            values[stateIndex] = Player.CLOSED;
        }
        catch (Exception e) {
        }
    }

    // Getting the state is merely a matter of reading the stored
    // state value. This is not really a getState from the player.
    public final int getState()
    {

        // No player always counts as closed.
        if (player == null){
             return Player.CLOSED;
        } else {
            return values[stateIndex];
        }
    }

    // Set this new volume.
    public final synchronized void setVolume(int vol)
    {
        // The volume is stored before the control is used. With no player it is still applied by
        // the next allocatePlayer().
        try {
            values[volumeIndex] = vol;
            VolumeControl volumeControl = (VolumeControl) player
                .getControl("VolumeControl");
            volumeControl.setLevel(values[volumeIndex]);
        } catch (Exception e) {
            // This is not so important, do not report.
        }
    }

    public final boolean playOnce (int source)
    {
        oneShot = true;
        return play(source, 1);
    }

    public final boolean playLoop(int source)
    {
        requestedSource = source;
        oneShot = false;
        return play(requestedSource, -1);
    }

    // Implement the player listener.
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        try {
             // Only one-shot sounds are marked done. A loop keeps its started state.
             if (event == PlayerListener.END_OF_MEDIA) {

                 // A one shot sound is finished, mark it as stopped.
                 if (oneShot) {
                    values[stateIndex] = Player.PREFETCHED;
                 }
             }

             // The device is gone: pause the game
             // and close the player.
             if (event == PlayerListener.DEVICE_UNAVAILABLE) {
                 // The device is gone, so the game pauses and the player is released.
                 try {
                     GameScreen.paused = true;

                     // Make sure to close this player, it is dead...
                     closePlayer();

                     Thread.yield();

                 } catch (Exception e) {
                     // No need to report this.
                 }
            }
        } catch (Exception e) {
             // No need to report this.
        }
    }

    /**
     * Returns null when the resource is missing or unreadable.
     */
    private byte[] readResource(String s)
    {
        byte[] data = null;
        try {
        	InputStream in =
        	getClass().getResourceAsStream(s);
            ByteArrayOutputStream str = new ByteArrayOutputStream();
            int c = in.read();
            while (c >= 0) {
                str.write(c);
                c = in.read();
            }
            data = str.toByteArray();
            in.close();
            System.gc();
        } catch (Exception e) {
        }

        return data;
    }

    private InputStream openStream(int source)
    {
        return new ByteArrayInputStream( midiData[source] );
    }

}
