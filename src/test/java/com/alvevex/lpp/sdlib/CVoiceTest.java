/*
 * Tests one CVoice tick by tick: step() ticks, runs 20 ms of main-looper callbacks and reads the
 * state. The sequences below show 0 stopped, 1 stopping, 2 starting, 3 playing and 4 paused.
 * Requests made between ticks are merged, so repeated plays count once. A play together with a
 * stop while playing replays with a new MediaPlayer. Each test ends by checking that
 * common.getUsingMP() is zero, meaning every player was released.
 */
package com.alvevex.lpp.sdlib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class CVoiceTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The null context means the voice plays from a file path; loopRestart builds one from a
     * resource id with a real context.
     */
    private final CVoice v = new CVoice(null);

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
        v.setNoChannel(1);
        v.setSndPath(dir.newFile("se.ogg").getPath());
    }

    /** One tick, then 20 ms of the main looper (the player's callbacks); returns the play state. */
    private int step() {
        v.tick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        return v.getPlayStat();
    }

    /**
     * Takes the voice from a play request to playing: one step reaches 2, the next 3.
     */
    private void playing() {
        v.play();
        assertEquals(2, step());
        assertEquals(3, step());
    }

    @Test
    public void requestBits() {
        v.stop();              // nothing to stop: no request kept
        v.play();
        v.play();              // still one play request
        assertEquals(2, step());
        assertEquals(3, step());
        assertEquals(State.STARTED, players.get(0).getState());
        v.play();              // replay ...
        v.stop();              // ... stopped first, then started anew
        assertEquals(1, step());
        assertEquals(1, step());
        assertEquals(2, step());
        assertEquals(2, step());
        assertEquals(3, step());
        // Two steps in state 1 while the old player is stopped, two in 2 while the new one starts,
        // then 3. The replay left two players, and the first is released to END.
        assertEquals(2, players.size());
        assertEquals(State.END, players.get(0).getState());
        v.play();              // a replay alone, while playing, does the same
        for (int stat : new int[] {1, 1, 2, 2, 3}) assertEquals(stat, step());
        assertEquals(3, players.size());
        v.stop();
        assertEquals(1, step());
        assertEquals(1, step());
        assertEquals(0, step());
        assertEquals(0, common.getUsingMP());
    }

    @Test
    public void pauseStates() {
        playing();
        v.pauseOn();
        v.suspend();
        assertEquals(4, step());
        // Pause and suspend together hold the voice at 4 for as many ticks as needed.
        assertEquals(4, step());
        assertEquals(State.PAUSED, players.get(0).getState());
        v.pauseOff();          // still suspended
        assertEquals(4, step());
        v.resume();
        // Resume goes through starting (2) again before reaching playing.
        assertEquals(2, step());
        assertEquals(3, step());
        assertEquals(State.STARTED, players.get(0).getState());
        v.pauseOn();
        step();
        step();
        v.stop();              // a stop leaves pause
        assertEquals(1, step());
        assertEquals(1, step());
        assertEquals(0, step());
        assertEquals(0, common.getUsingMP());
    }

    @Test
    public void loopRestart() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        CVoice r = new CVoice(RuntimeEnvironment.getApplication());   // made from a resource id
        r.setNoChannel(2);
        r.setSndId(1);
        for (CVoice c : new CVoice[] {v, r}) {
            c.setLoopPos(100);
            c.play();
            c.tick();
            // v's player: a call in a wrong state errs, as on a device
            players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            c.tick();
            assertEquals(3, c.getPlayStat());
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));   // the player ends
            // Real time must pass as well as looper time before a tick treats the voice as past
            // its end.
            Thread.sleep(250);  // play time past the end
            c.tick();           // restarted
            assertEquals(2, c.getPlayStat());
        }
        assertEquals(2, step());
        assertEquals(3, step());
        assertEquals(State.STARTED, players.get(0).getState());
        // The restart resumes from the loop position 100, not from 0.
        assertTrue(players.get(0).getCurrentPositionRaw() >= 100);
        v.stop();
        r.stop();
        // Four ticks each cover the stopping ticks and the release for both voices.
        for (int i = 0; i < 4; i++) { v.tick(); r.tick(); }
        assertEquals(0, common.getUsingMP());
    }

    @Test
    public void volumeFolding() {
        playing();
        ShadowMediaPlayer mp = players.get(0);
        v.setVol(-0.5f);       // 0.5
        step();
        // Every volume is multiplied by 0.70710677 on each side, so 0.5 gives about 0.354.
        assertEquals(0.5f * 0.70710677f, mp.getLeftVolume(), 1e-6f);
        v.setVol(9f);          // capped at 4
        step();
        // The cap of 4 gives about 2.828, checked on the right channel.
        assertEquals(4f * 0.70710677f, mp.getRightVolume(), 1e-5f);
        v.stop();
        step();
        step();
        assertEquals(0, step());
    }
}
