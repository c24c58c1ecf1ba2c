/*
 * Drives CLibad through its string-returning API under Robolectric, with ShadowMediaPlayer
 * reporting every file as 60000 ms long. update(n) calls Update n times and advances the main
 * looper 20 ms after each, so player callbacks run between ticks. The shadow players are collected
 * in creation order, so index 0 is channel 1's and index 1 is channel 3's. The tests check play
 * states (3 playing, 4 paused, 0 stopped), volume, loop jumps, pause, suspend and resume, invalid
 * channels and shutdown.
 */
package com.alvevex.lpp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class CLibadTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final CLibad lib = new CLibad();

    private void update(int n) {
        for (int i = 0; i < n; i++) {
            lib.Update();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void playPauseSuspendStop() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> mp = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> mp.add(s));
        dir.newFile("00001a2b");
        dir.newFile("bgm.ogg");
        assertEquals("", lib.Init(4, dir.getRoot() + "/"));
        // A second Init answers "0" and leaves the first setup in force: channel 3 still works
        // below.
        assertEquals("0", lib.Init(2, "/x/"));
        // The hash 0x1a2b finds the file named 00001a2b made above, written as eight hex digits.
        // The 200 given here reads back as 127 below.
        assertEquals("", lib.SdPlayHash(1, 0x1a2b, 200, -1));
        assertEquals("", lib.SdPlay(3, "bgm.ogg", 127, 0));
        update(2);
        assertEquals("3", lib.SdGetPlayStat(1));
        assertEquals("3", lib.SdGetPlayStat(3));
        assertEquals(State.STARTED, mp.get(1).getState());
        assertEquals("127", lib.SdGetVolume(1));
        assertEquals("", lib.SdVolume(1, 64));
        update(1);
        assertEquals("64", lib.SdGetVolume(1));
        // The new volume reaches the player only on the next update: 64 / 127 is about 0.504,
        // times 0.70710677 gives about 0.356 on the left.
        assertEquals(64 / 127f * 0.70710677f, mp.get(0).getLeftVolume(), 1e-6f);

        lib.SdSetLoop(3, 1000, -500);             // loops back before the end
        mp.get(1).setCurrentPosition(59600);
        update(1);
        // The loop end is 500 before the 60000 end, that is 59500. Position 59600 is past it, so
        // the update jumps to 1000, and the 20 ms of looper time that follows makes 1020.
        assertEquals(1000 + 20, mp.get(1).getCurrentPositionRaw());

        lib.SdPauseOn(1);
        update(2);
        assertEquals("4", lib.SdGetPlayStat(1));
        assertEquals(State.PAUSED, mp.get(0).getState());
        lib.SdPauseOff(1);
        update(2);
        assertEquals("3", lib.SdGetPlayStat(1));
        assertEquals(State.STARTED, mp.get(0).getState());

        assertEquals("", lib.Suspend());
        // Suspend pauses at once: state 4 holds with no update in between.
        assertEquals("4", lib.SdGetPlayStat(3));
        assertEquals(State.PAUSED, mp.get(1).getState());
        lib.Resume();
        update(2);
        assertEquals(State.STARTED, mp.get(1).getState());

        for (String r : new String[] {lib.SdPlay(4, "bgm.ogg", 1, -1), lib.SdStop(4), lib.SdPauseOn(4),
                lib.SdPauseOff(4), lib.SdVolume(4, 1), lib.SdGetPlayStat(4)}) {
            // Channel 4 lies outside this setup, so every command answers "-1".
            assertEquals("-1", r);
        }
        // Reading the volume of an invalid channel gives "0", not "-1".
        assertEquals("0", lib.SdGetVolume(4));

        lib.SdStop(1);
        lib.SdStop(3);
        update(3);
        assertEquals("0", lib.SdGetPlayStat(1));
        // Three updates carry the stop through to the player's release, which leaves it in END.
        assertEquals(State.END, mp.get(1).getState());
        assertEquals("", lib.ShutDown());
    }

    @Test
    public void channelZeroAndControlIdVoices() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        dir.newFile("se.ogg");
        lib.Init(2, dir.getRoot() + "/");
        lib.SdPlay(-1, "se.ogg", 127, -1);         // the highest voice, port 2
        lib.SdPlay(0, "se.ogg", 64, -1);           // port 1
        update(2);
        // Channel 0 reports the state and volume of its own voice, separately from the -1 voice.
        assertEquals("3", lib.SdGetPlayStat(0));
        assertEquals("64", lib.SdGetVolume(0));
        lib.Suspend();
        assertEquals("4", lib.SdGetPlayStat(-1));
        // Suspend covers both voices, including the one started under -1.
        assertEquals("4", lib.SdGetPlayStat(0));
        lib.Resume();
        update(2);
        assertEquals("3", lib.SdGetPlayStat(-1));
        lib.SdStop(0);
        update(3);
        assertEquals("0", lib.SdGetPlayStat(0));
        lib.ShutDown();
    }
}
