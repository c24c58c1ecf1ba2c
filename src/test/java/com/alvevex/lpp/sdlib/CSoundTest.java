/*
 * Exercises CSound's port allocation when voices are named by negative control ids. Play gives a
 * new id the highest free port and stores the user value, and it returns -1 once both ports are
 * taken. Stop followed by three Updates frees a port, which the next id then takes. Release must
 * leave common.getUsingMP() at zero.
 */
package com.alvevex.lpp.sdlib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CSoundTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void voicesByControlId() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        String p = dir.newFile("se.ogg").getPath();
        CSound sd = new CSound(null, 2, 0);
        assertEquals(0, sd.Play(-5, p, -1, 7));   // highest free port
        sd.Update();
        assertEquals(0, sd.Play(-6, p, -1, 8));
        sd.Update();
        assertEquals(-1, sd.Play(-7, p, -1, 9));  // none free
        // GetUser accepts a port (2) or a control id (-6): 7 was given to -5, which took port 2.
        assertEquals(7, sd.GetUser(2));
        assertEquals(8, sd.GetUser(-6));
        // Port 1 is held by -6.
        assertEquals(1, sd.IsActive(1));
        sd.SetVol(-7, 0.5f);                      // unbound: the fail-safe port, untouched
        assertEquals(1.0f, sd.GetVolume(0), 0);
        assertEquals(0, sd.IsPlaying(-7));
        sd.Stop(-5);
        for (int i = 0; i < 3; i++) sd.Update();
        assertEquals(0, sd.IsActive(2));
        assertEquals(0, sd.Play(-7, p, -1, 9));   // the freed port, now under -7
        assertEquals(9, sd.GetUser(2));
        // The old id -5 is no longer bound to any port, so its user reads 0.
        assertEquals(0, sd.GetUser(-5));
        sd.Update();
        sd.Stop(-6);
        sd.Stop(-7);
        for (int i = 0; i < 3; i++) sd.Update();
        assertEquals(0, sd.IsPlaying(1) + sd.IsPlaying(2));
        sd.Play(-8, p, -1, 0);
        sd.Update();                              // released while it starts
        sd.Release();
        // Releasing while a player is still starting must still bring the count of MediaPlayers in
        // use to zero.
        assertEquals(0, common.getUsingMP());
        // Idling afterwards runs any callbacks the released player left queued.
        shadowOf(getMainLooper()).idle();
    }
}
