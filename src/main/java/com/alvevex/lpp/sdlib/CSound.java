package com.alvevex.lpp.sdlib;

import android.content.Context;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Port 0 is a fail-safe. Play, Stop, the pause, suspend and setter calls skip it, and it doubles
 * as the "not found" result of the port searches.
 */
public class CSound {

    /**
     * Tick period, counted after a first delay of 2000 ms.
     */
    final int INTR = 20; /* timer interval (mS) */
    class CPort extends CVoice {
        int m_poly; /* max number of assignable CPorts */
        int m_group; /* 1 : group effect */
        int m_priority; /* CPort priority */
        int m_firstNotePrio; /* firstNote priority */

        CPort(Context context) { super(context); }
    }
    private Context m_context;
    private CPort[] m_aPort;
    private int m_nPorts;
    private int m_cPlay;
    private int m_active = 0;
    private int m_enableTimer = 0;
    private Timer m_timer = null;

    private void _logD(String s) {
    }

    public CSound(Context context, int nCh, int enableTimer)
    {
        int poly = nCh;
        m_context = context;
        // Ports 1..nCh are real voices. Port 0 is what getHandle yields for a control id (ch 0
        // included) that no port holds.
        m_nPorts = poly + 1; // (1+) extra fail-safe voice-port
        m_aPort = new CPort[m_nPorts];
        m_cPlay = 0;
        for (int ii = m_nPorts - 1; ii >= 0; --ii) {
            m_aPort[ii] = new CPort(m_context);
            m_aPort[ii].setNoChannel(ii);
        }

        if (getEnableTimer() != 0) {
            m_timer = new Timer(true);
            // Handler binds to the constructing thread's Looper, so ticks run there rather than on
            // the Timer's daemon thread.
            final Handler handler = new Handler();
            m_timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked on every tick so that posts still queued after Release do
                            // not touch released ports.
                            if (getActive() != 0) {
                                tick();
                            }
                        }
                    });
                }
            }, 2000, INTR);
        }

        setActive(1);
    }

    public void setActive(int val) { m_active = val; }
    public int getActive() { return m_active; }

    public void setEnableTimer(int val) { m_enableTimer = val; }
    public int getEnableTimer() { return m_enableTimer; }

    private void tick()
    {
        // Ticks every port, the fail-safe port 0 included.
        for (int ii = 0; ii < m_nPorts; ++ii) {
                m_aPort[ii].tick();
        }
    }

    private int getFreeVoice()
    {
        int ii;
        // Scans from the highest index down to 1 and returns 0 when every voice is active, which
        // callers treat as failure.
        for (ii = m_nPorts-1; ii > 0; --ii) {
            if (m_aPort[ii].isActive() == 0) {
                break;
            }
        }
        return ii;
    }

    private int getVoiceFromCtrlId(int ctrlId)
    {
        int ii;
        // Returns the highest port holding ctrlId, or 0 when none does.
        for (ii = m_nPorts-1; ii > 0; --ii) {
            if (m_aPort[ii].getCtrlId() == ctrlId) {
                break;
            }
        }
        return ii;
    }

    /************************************************************************/
    private CPort getHandle(int ch)
    {
        // 0 and a negative ch are control ids, 0 naming the voice a play on ch 0 took (ports start
        // with id 0). A positive ch indexes m_aPort directly and must stay below m_nPorts or the
        // access throws.
        if (ch <= 0) {
            ch = getVoiceFromCtrlId(ch);  // search ctrlId
        }
        // return handle
        return m_aPort[ch];
    }

    /************************************************************************/
    /* MODULE INTERFACE */
    /************************************************************************/
    public void Update()
    {
        // Returns at once before start or after Release. Otherwise it ticks here only when no
        // timer does.
        if (getActive() == 0) { return; } // sound not started
        if (getEnableTimer() == 0) { // if use for update
            tick();
        }
    }

    public void Release() {
        if (getActive() == 0) {
            return;
        }
        // Cleared before the ports are released so that Update and pending timer ticks stop
        // calling tick(). A second Release does nothing.
        setActive(0);
        for (int ii = m_nPorts - 1; ii >= 0; --ii)
        {
            m_aPort[ii].release();
        }
    }

    /*****************************************************************/
    /* PUBLIC INTERFACE */
    /******************************************************************/
    /******************************************************************
    *    Play(): Start a voice of a sound.
    *    ch:        Voice's handle or CID. A negative value means a CID.
    *    sndId:     Sound's id.
    *    user:      User value stored with the voice.
    *    R: 0 = normal end, -1 = failure
    ******************************************************************/
    public int Play(int ch, int sndId, int user)
    {
        // Id-based playback needs a context. With a null one it returns -1 and leaves every port
        // untouched.
        if (m_context == null) { _logD(String.format("app:initialyze context")); return -1; } // not initialized
        int ctrlID;
        CPort cPort;
        int portId;

        _logD(String.format("app:Play:%d:%d", ch, sndId));
        ctrlID = ch;
        portId = ch;
        cPort = getHandle(ch);
        // ch 0 or an unbound control id lands on port 0, so a free voice is taken instead. ctrlID
        // keeps the caller's ch, so later calls with the same value (0 or negative) find this port.
        if (cPort == m_aPort[0]) {
            portId = getFreeVoice();
            if (portId == 0) {
                _logD(String.format("app:Play:can't alloc voice"));
                return -1;
            }
            cPort = m_aPort[portId];
        }
        cPort.setSndId(sndId);
        cPort.setSndPath("");
        cPort.setCtrlId(ctrlID);
        cPort.setUser(user);
        // Stamps the play sequence number. m_cPlay wraps to negative after Integer.MAX_VALUE
        // plays.
        cPort.setCount(m_cPlay);
        cPort.play();
        _logD(String.format("app:Play:%d", m_cPlay));
        ++m_cPlay;
        return 0;
    }
    public int Play(int sndId)
    {
        // Integer.MIN_VALUE as ch is searched as a control id and takes a free voice unless a port
        // already holds it. As user it is the default value.
        return Play(Integer.MIN_VALUE, sndId, Integer.MIN_VALUE);
    }
    public int Play(int ch, int sndId)
    {
        return Play(ch, sndId, Integer.MIN_VALUE);
    }
    public int Play(int ch, String sndPath, int loopStart, int user)
    {
        int ctrlID;
        CPort cPort;
        int portId;

        _logD(String.format("app:Play:%d:%s", ch, sndPath));
        ctrlID = ch;
        portId = ch;
        cPort = getHandle(ch);
        if (cPort == m_aPort[0]) {
            portId = getFreeVoice();
            if (portId == 0) {
                _logD(String.format("app:Play:can't alloc voice"));
                return -1;
            }
            cPort = m_aPort[portId];
        }
		// sndId -1 marks a path-based sound, while the id-based Play clears the path instead.
		cPort.setSndId(-1);
        cPort.setSndPath(sndPath);
        cPort.setCtrlId(ctrlID);
        cPort.setUser(user);
		// Loop start is set only in this overload. The id-based Play leaves the port's previous
		// loop position.
		cPort.setLoopPos(loopStart);
        cPort.setCount(m_cPlay);
        cPort.play();
        _logD(String.format("app:Play:%d/%d", portId, m_cPlay));
        ++m_cPlay;
        return 0;
    }

    /******************************************************************
    *    Stop(): Stop a voice of a sound.
    *    ch:        Voice's handle or CID. A negative value means a CID,
    *
    ******************************************************************/
    public void Stop(int ch)
    {
        CPort cPort;

        cPort = getHandle(ch);
        if (cPort == m_aPort[0]) {
            return;
        }
            _logD(String.format("app:Stop:%d", ch));

        /* STOP */
        cPort.stop();

    }

    public void PauseOn(int ch)
    {
        // This overload overwrites the port's user value with Integer.MIN_VALUE.
        PauseOn(ch, Integer.MIN_VALUE);
    }

    public void PauseOn(int ch, int user)
    {
        CPort cPort;

        cPort = getHandle(ch);
        if (cPort == m_aPort[0]) {
            return;
        }

        cPort.setUser(user);
        cPort.pauseOn();
    }

    public void PauseOff(int ch)
    {
        // This overload overwrites the port's user value with Integer.MIN_VALUE.
        PauseOff(ch, Integer.MIN_VALUE);
    }
    
    public void PauseOff(int ch, int user)
    {
        CPort cPort;

        cPort = getHandle(ch);
        if (cPort == m_aPort[0]) {
            return;
        }

        cPort.setUser(user);
        cPort.pauseOff();
    }

    public void Suspend(int ch)
    {
        CPort cPort;

        cPort = getHandle(ch);
        if (cPort == m_aPort[0]) {
            return;
        }

        cPort.suspend();
    }

    public void Resume(int ch)
    {
        CPort cPort;

        cPort = getHandle(ch);
        if (cPort == m_aPort[0]) {
            return;
        }

        cPort.resume();
    }

    /******************************************************************
    *     SetLoop(): Set loop start and end of a voice.
    *     ch:      Voice's handle or CID. A negative means a CID,
    *     Returns: always 0
    ******************************************************************/
    public int SetLoop(int ch, int loopS, int loopE)
    {
        CPort cPort;

        _logD(String.format("app:Loop:%d/%d-%d", ch, loopS, loopE));

        cPort = getHandle(ch);
        if (cPort == m_aPort[0]) {
            return 0; // noop
        }

        cPort.setLoopPos(loopS);
        cPort.setLoopEnd(loopE);
        return 0;
    }

    /******************************************************************
    *     SetVol(): Set volume of a voice.
    *     ch:  Voice's handle or CID. A negative value means a CID,
    *     val: Volume (0.0f - 1.0f)
    ******************************************************************/
    public void SetVol(int ch, float val)
    {
        CPort cPort;

        cPort = getHandle(ch);
        if (cPort == m_aPort[0]) {
            return;
        }

        cPort.setVol(val);

    }

    /******************************************************************
     *     SetPan(): Set pan value of a voice.
     *     ch:  Voice's handle or CID. A negative value means a CID,
     *     val: Pan value
     ******************************************************************/
    public void SetPan(int ch, float val)
    {
        CPort cPort;

        cPort = getHandle(ch);
        if (cPort == m_aPort[0]) {
            return;
        }

        cPort.setPan(val);
    }

    /**
     * This and the getters below do not skip port 0, so a control id (ch 0 included) that no port
     * holds reads or writes the fail-safe port.
     */
    public void SetUser(int ch, int val)
    {
        CPort cPort;
        cPort = getHandle(ch);
        cPort.setUser(val);
    }

    public int GetUser(int ch)
    {
        CPort cPort;
        cPort = getHandle(ch);
        return cPort.getUser();
    }

    /******************************************************************
     *     GetLength(): Get length of a voice.
     *     ch:      Voice's handle or CID. A negative value means a CID,
     *      Returns: Length
     ******************************************************************/
    public int GetLength(int ch)
    {
        CPort cPort;

        cPort = getHandle(ch);
        return cPort.getLen();
    }

    /******************************************************************
     *     GetPosition(): Get a current play position of a voice.
     *     ch:  Voice's handle or CID. A negative value means a CID,
     *     Returns: Position
     ******************************************************************/
    public int GetPosition(int ch)
    {
        CPort cPort;

        cPort = getHandle(ch);
        return cPort.getPos();
    }

    /******************************************************************
     *     GetVolume(): Get volume of a voice.
     *     ch:      Voice's handle or CID. A negative value means a CID,
     *     Returns: Volume (0.0f - 1.0f)
     ******************************************************************/
    public float GetVolume(int ch)
    {
        CPort cPort;

        cPort = getHandle(ch);
        return cPort.getVol();
    }

    /******************************************************************
     *     GetPlayStat(): Get a state of a voice.
     *     ch:      Voice's handle or CID. A negative value means a CID,
     *     Returns: Play state of the voice
     ******************************************************************/
    public int GetPlayStat(int ch)
    {
        CPort cPort;

        cPort = getHandle(ch);
        return cPort.getPlayStat();
    }

    public int IsActive(int ch)
    {
        CPort cPort;
        cPort = getHandle(ch);
        return cPort.isActive();
    }

    public int IsPlaying(int ch)
    {
        CPort cPort;
        cPort = getHandle(ch);
        return cPort.isPlaying();
    }

    public int IsPausing(int ch)
    {
        CPort cPort;

        cPort = getHandle(ch);
        return cPort.isPausing();
    }
}
