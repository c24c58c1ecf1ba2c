package com.alvevex.lpp;

import com.alvevex.lpp.sdlib.CSound;

/**
 * Wraps one CSound. Channel arguments pass to it unchanged, so a negative ch is not rejected by
 * the ch >= m_nVoices checks and acts as a control id there.
 */
public class CLibad {

    private int m_Init = 0;
    private int m_nVoices = 1;
    private String m_dataRootFolder = "";

    private CSound sd;

    private void _logD(String s) {
    }

    public CLibad()
    {

    }

    /**
     * Libad子系統初始化
     * @param   nVoices          初始化分配聲道數 (低8位元)
     * @param   dataRootFolder   聲音檔案根目錄
     *
     * @return  無/錯誤訊息
     */
    public String Init(int nVoices, String dataRootFolder)
    {
        String errorMessage = "";

        if (m_Init != 0) {
            _logD(String.format("Has already been initialized."));
            // A second Init keeps the first settings and returns "0" rather than the empty string
            // of a first call.
            errorMessage = "0";
            return errorMessage;
        }

        // Only the low 8 bits count. 300 becomes 44, and 256 becomes 0, which puts every
        // non-negative channel out of range.
        m_nVoices = (nVoices & 0xff);
        sd = new CSound(null, m_nVoices, 1);
        m_dataRootFolder = dataRootFolder;
        m_Init = 1;
        return errorMessage;
    }

    /**
     * Libad子系統關閉
     *
     * @return  無/錯誤訊息
     */
    public String ShutDown()
    {
        String errorMessage = "";
        // Init must have run first, since sd is assigned only there. Clearing m_Init lets a later
        // Init build a new CSound.
        m_Init = 0;
        sd.Release();

        return errorMessage;
    }

    /**
     * Libad子系統更新
     *
     * @return  無/錯誤訊息
     */
    public String Update()
    {
        String errorMessage = "";
        sd.Update();

        return errorMessage;
    }

    /**
     * 所有channel停止播放
     *
     * @return 無/錯誤訊息
     */
    public String Suspend()
    {
        _logD(String.format("app:libad:Suspend"));

        // Ports 1..m_nVoices are every voice, the highest included, which a play on channel 0 or a
        // negative id takes first. Channel 0 reaches the voice it plays on or the fail-safe port.
        for (int ii = m_nVoices; ii >= 0; ii--) {
            sd.Suspend(ii);
        }

        // Runs eight ticks at once. CSound.Update ticks only while its timer is off.
        for (int ii = 0; ii < 8; ii++) {
            sd.Update();
        }
        return "";
    }

    /**
     * 所有channel恢復波形輸出
     *
     * @return  無/錯誤訊息
     */
    public String Resume()
    {
        _logD(String.format("app:libad:Resume"));

        for (int ii = m_nVoices; ii >= 0; ii--) {
            sd.Resume(ii);
        }
        return "";
    }

    /**
     * Sound設定Loop循環
     *
     * @param       ch              channel
     * @param       loopS,loopE     starting address, end address
     *
     * @return      無/錯誤訊息
     */
    public String SdSetLoop(int ch, int loopS, int loopE) {
        _logD(String.format("app:libad:%d-%d", loopS, loopE));
        sd.SetLoop(ch, loopS, loopE);
        return "";
    }

    public String SdPlayHash(int ch, int sndHash, int param, int loopS)
    {
        // Eight lowercase hex digits: 0x1A2B gives "00001a2b" and -1 gives "ffffffff".
        String sndName = String.format("%08x", sndHash);
        _logD(String.format("app:libad:%08X=", sndHash, sndName));
        return SdPlay(ch, sndName, param, loopS);
    }

// Sound播放聲音
// ch:        聲道
// sndName:   檔名
// param:     聲音大小 (0~127)
// loopS:     循環播放Loop起始Address
// 回傳：     無/"-1" : 聲道超出範圍
    public String SdPlay(int ch, String sndName, int param, int loopS)
    {
        int vol = param;
        int user = 0;

        // Only the upper bound is checked. A negative ch reaches CSound as a control id, and the
        // first play with it binds that id to a free port.
        if (ch >= m_nVoices) {
            _logD(String.format("app:ch. over"));
            return "-1";
        }

        // Clamped before scaling, so 200 plays at 1.0f and -5 at 0.0f.
        if(vol < 0) { vol = 0; } else if(vol > 127) { vol = 127; }
        float volumeF = volumeI2F(vol);

        // No separator is inserted, so dataRootFolder must end with one.
        String sndPath = m_dataRootFolder + sndName;
        sd.Play(ch, sndPath, loopS, user);
        sd.SetVol(ch, volumeF);
        _logD(String.format("app:libad:ok : "+ch+"/"+m_nVoices+":"+sndPath+":"+vol+":"+user));
        return "";
    }

// Sound停止播放
// ch:        聲道
// 回傳：     無/<0 : 錯誤訊息
// 說明：     關閉聲道上的聲音
    public String SdStop(int ch) {

        if (ch >= m_nVoices) {
            _logD(String.format("app:ch. over"));
            return "-1";
        }
        // Stop channel sound
        if(sd.IsPlaying(ch) != 0) {
            sd.Stop(ch);
        }
        return "";
    }

// Sound暫停播放
// ch:        聲道
// 回傳：     無/<0 : 錯誤訊息
// 說明：     暫停聲道上的聲音
    public String SdPauseOn(int ch) {

        if (ch >= m_nVoices) {
            _logD(String.format("app:ch. over"));
            return "-1";
        }

        // Pause channel sound
        if(sd.IsPlaying(ch) != 0) {
            sd.PauseOn(ch);
        }
        return "";
    }

// Sound取消暫停播放
// ch:        聲道
// 回傳：     無/<0 : 錯誤訊息
// 說明：     恢復聲道上的聲音
    public String SdPauseOff(int ch) {

        if (ch >= m_nVoices) {
            _logD(String.format("app:ch. over"));
            return "-1";
        }

        // Resume channel sound
        if(sd.IsPlaying(ch) != 0) {
            sd.PauseOff(ch);
        }
        return "";
    }

    // Sound設定音量
    // ch:        聲道
    // vol:       音量大小參數 0~127
    // 回傳：     無/<0 : 錯誤訊息
    public String SdVolume(int ch, int vol) {

        // vol is not clamped here, so values outside 0..127 give levels outside 0.0f-1.0f. The
        // level changes only while the channel plays.
        if (ch >= m_nVoices) {
            _logD(String.format("app:ch. over"));
            return "-1";
        }

        // Set channel volume
        if(sd.IsPlaying(ch) != 0) {
            float volumeF = volumeI2F(vol);
            sd.SetVol(ch, volumeF);
        }
        return "";
    }

    /**
     * 取得 Sound 播放狀態
     *
     * @param       ch      聲道
     *
     * @return      播放狀態, -1: 聲道超出範圍
     */
    public String SdGetPlayStat(int ch) {
        if (ch >= m_nVoices) {
            return "-1";
        }
        return "" + sd.GetPlayStat(ch);
    }

    /**
     * Sound取得當前音量
     * @param      ch     聲道
     * @return 回傳：0~127 : 當前音量大小
     *             聲道超出範圍時回傳 0
     */
    public String SdGetVolume(int ch) {

        if (ch >= m_nVoices) {
            return "0";
        }

        return "" + volumeF2I(sd.GetVolume(ch));
    }

    private float volumeI2F(int vol) {
        // 127 maps to 1.0f and 64 to about 0.504f.
        return (float)vol/127.0f;
    }
    private int volumeF2I(float volF) {
        // Truncates toward zero: 0.5f * 127 = 63.5 gives 63.
        return (int)(volF*127.0f);
    }

};
