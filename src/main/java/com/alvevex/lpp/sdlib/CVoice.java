/*
 * Drives one Android MediaPlayer channel as a state machine advanced by repeated tick() calls,
 * playing either a file path or a raw resource id. Callers post play, stop and replay requests,
 * pause and suspend bits, and volume and pan changes through setters. tick() consumes these,
 * builds and prepares the player, watches the position for end, loop and stall, and tears the
 * player down. Requests are bit flags compared between a request word and a received word, so a
 * caller's posts and tick's acknowledgements never overwrite each other. A shared counter in
 * common limits simultaneous players; a slot is taken before a player is built and given back on
 * stop or release.
 */
package com.alvevex.lpp.sdlib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;

class CVoice {
	/**
	 * When nonzero, each caught exception also prints its stack trace; otherwise failures only
	 * reach the logging stubs.
	 */
	private int _enableException = 0;

	// play stat
	enum PlayStat {
		/**
		 * These are the stages of the tick() state machine; getPlayStat(), isPlaying() and
		 * isPausing() fold them into coarser codes for callers.
		 */
		PLAYSTAT_NOP,
		PLAYSTAT_PLAY,
		PLAYSTAT_PREP,
		PLAYSTAT_PREP2,
		PLAYSTAT_PLAYING,
		PLAYSTAT_STOP,
		PLAYSTAT_STOPING,
		PLAYSTAT_PAUSEIN, // ポーズ途中
		PLAYSTAT_PAUSING, // ポーズ待ち
		PLAYSTAT_PAUSE, // ポーズ
		PLAYSTAT_PAUSEOUT, // ポーズ解除(ポーズ解除進行中)
		PLAYSTAT_STOP2PLAY,
		PLAYSTAT_UNKNOWN
	};

	private final int _STREAMTYPE = AudioManager.STREAM_MUSIC;

	/**
	 * This is how long the position may stay unchanged while PLAYING before the channel treats the
	 * track as stalled and ends or restarts it.
	 */
	private final int _TIMEOUT_REPLAY = 2000; // ms
	/**
	 * Gain table of 65 entries rising from 0.0 to 1.0, indexed 0 to 64 by updateParam(); at centre
	 * pan both channels read entry 32.
	 */
	private final float aPanpot[] = {
			0.0f, 0.024541229f, 0.049067676f, 0.07356457f, 0.09801714f, 0.12241068f, 0.14673047f, 0.17096189f, 0.19509032f, 0.21910124f,
			0.24298018f, 0.26671275f, 0.29028466f, 0.31368175f, 0.33688986f, 0.35989505f, 0.38268343f, 0.4052413f, 0.42755508f, 0.44961134f,

			0.47139674f, 0.4928982f, 0.51410276f, 0.53499764f, 0.55557024f, 0.57580817f, 0.5956993f, 0.6152316f, 0.6343933f, 0.65317285f,
			0.671559f, 0.68954057f, 0.70710677f, 0.7242471f, 0.7409511f, 0.7572088f, 0.77301043f, 0.7883464f, 0.8032075f, 0.8175848f,

			0.8314696f, 0.8448536f, 0.8577286f, 0.87008697f, 0.8819213f, 0.8932243f, 0.9039893f, 0.9142098f, 0.9238795f, 0.9329928f,
			0.94154406f, 0.94952816f, 0.95694035f, 0.96377605f, 0.97003126f, 0.9757021f, 0.98078525f, 0.98527765f, 0.9891765f, 0.99247956f,

			0.9951847f, 0.99729043f, 0.99879545f, 0.9996988f, 1.0f };

	/**
	 * Bits shared by m_playReq and m_playRcv: start from idle, stop, and restart while busy.
	 */
	private final int _F_PLAY = 1;
	private final int _F_STOP = 2;
	private final int _F_REPLAY = 4;

	/**
	 * Set once this channel has taken a slot from common.incUsingMP(), so a slot is given back
	 * only when one was taken.
	 */
	private boolean m_usingSuccess;
	private PlayStat m_stat;
	private long m_playTime; // 再生時間
	private String m_sndPath; // 再生ファイルパス
	private String m_sndPathP; // 再生ファイルパス
	private int m_noChannel; // チャンネル番号
	private int m_sndId; // リソースID
	private int m_ctrlId; // 管理用ID
	private int m_count; // リソースカウント
	private int m_user; // パラメータ
	private float m_vol; // 音量
	private float m_volL; // 音量L
	private float m_volR; // 音量R
	private float m_pan; // パンポット
	private int m_loopPos; // ループ位置(ms)
	private int m_loopEnd; // ループ終端位置(ms)
	private int m_reqLoopPos; // ループ要求位置(ms)
	private int m_duration;
	private MediaPlayer m_mp;
	private FileInputStream m_fis;
	/**
	 * Set to 1 by initPlayer() only when a player was created; termPlayer() does nothing while it
	 * is 0.
	 */
	private int m_active; // 各リソースの状態(0=非利用中、1=利用中)
	/**
	 * m_started and m_error are written by the prepared listener; the PREP2 and PAUSEOUT stage
	 * reads them to choose between playing and stopping.
	 */
	private boolean m_started;
	private boolean m_error;
	/**
	 * Bit 1 comes from pauseOn() and bit 2 from suspend(); any set bit keeps the channel paused,
	 * so a suspend survives pauseOff() and the reverse.
	 */
	private int m_fPause;
	private int m_playReq; // 再生要求
	private int m_playRcv; // 再生要求受付済み
	/**
	 * Volume and pan changes make m_updateReq differ from m_updateRcv; PLAYING applies them and
	 * copies the value back.
	 */
	private int m_updateReq; // 音量・パンポット更新要求
	private int m_updateRcv; // 音量・パンポット更新要求受付済み
	private long m_curTime;
	private long m_oldTime;
	/**
	 * Wall time of the last position change, compared with _TIMEOUT_REPLAY to spot a stall.
	 */
	private long m_latestPosUpdateTime;
	private int m_latestPos;

	private Context m_context;

	// 要求フラグと受付フラグの差分で未処理の要求を判定
	private int isReq(int f) {
		// A bit is pending while the request and received words differ. Example: both are 0 and
		// setReq(_F_PLAY) makes req 1, so 1^0 leaves bit 1 set and this returns 1.
		int r = m_playReq ^ m_playRcv;
		return (r & f) != 0 ? 1 : 0;
	}

	/**
	 * Sets the request bit to the opposite of the received bit. With rcv bit 0 the request bit
	 * becomes 1; with rcv bit 1 it becomes 0. Calling it twice before tick acknowledges gives the
	 * same words, so duplicate requests collapse into one.
	 */
	private void setReq(int f) {
		if ((m_playRcv & f) == 0) {
			m_playReq = m_playReq | f;
		} else {
			m_playReq = m_playReq & ~f;
		}
	}

	/**
	 * Copies the request bit into the received word so isReq() sees no difference; other bits are
	 * left alone.
	 */
	private void setRcv(int f) {
		m_playRcv = m_playRcv & ~f;
		m_playRcv = m_playRcv | (m_playReq & f);
	}

	// コンストラクタ
	CVoice(Context context) {
		m_context = context;
		// Channel and resource id stay -1 until the owner sets them; the empty path selects
		// resource-id playback.
		initMember(-1, true);
		m_playReq = m_playRcv = 0;
		m_sndPath = "";
	}

	// デストロイ
	public void release() {
		releasePlayer();
		// 再生中に破棄された分の同時再生数も戻す
		if (m_usingSuccess) {
			common.decUsingMP();
			m_usingSuccess = false;
		}
	}

	void setNoChannel(int no) { m_noChannel = no; }

	void setSndId(int sndId) { m_sndId = sndId; }

	/**
	 * A non-empty path makes initPlayer() create an empty player that PREP feeds from this file.
	 */
	void setSndPath(String sndPath) { m_sndPath = new String(sndPath); }

	/* 管理コントロールＩＤをセット */
	void setCtrlId(int ctrlId) { m_ctrlId = ctrlId; }

	/* リソースカウントをセット */
	void setCount(int count) { m_count = count; }

	/* パラメータをセット */
	void setUser(int user) { m_user = user; }

	/* ループ位置をセット */
	void setLoopPos(int pos) { m_loopPos = pos; }

	/* ループ終端位置をセット */
	void setLoopEnd(int pos) { m_loopEnd = pos; }

	// チャンネル番号の取得
	int getNoChannel() { return m_noChannel; }

	// リソースＩＤの取得 // -1:未登録
	int getSndId() { return m_sndId; }

	// 再生ファイルパスの取得
	String getSndPath() { return m_sndPath; }

	/* コントロールＩＤを取得 */
	int getCtrlId() { return m_ctrlId; }

	/* リソースカウントを取得 */
	int getCount() { return m_count; }

	/* パラメータを取得 */
	int getUser() { return m_user; }

	/* ループ位置を取得 */
	int getLoopPos() { return m_loopPos; }

	/* ループ終端位置を取得 */
	int getLoopEnd() { return m_loopEnd; }

	// 音量の取得
	float getVol() { return m_vol; }

	// 有効かどうかの確認 // 現在の利用状態フラグを取得
	int isActive() { return m_active; }

	// メンバ初期化
	void initMember(int noChannel, boolean f) {
		m_noChannel = noChannel;
		m_active = 0;
		m_stat = PlayStat.PLAYSTAT_NOP;
		m_fPause = 0;
		// Clearing both words drops pending requests, which is why STOPING reads the replay bit
		// before releasing.
		m_playReq = m_playRcv = 0;
		m_updateReq = m_updateRcv = 0;
		m_playTime = m_curTime = m_oldTime = 0;
		m_error = false;
		m_started = false;
		m_reqLoopPos = 0;
		m_duration = 0;

		// With f false, as from releasePlayer(), sound id, volume, pan and loop settings survive
		// so a replay reuses them.
		if (f) {
			m_sndId = -1;
			m_sndPathP = "";
			m_ctrlId = 0;
			m_vol = 1.0f;
			m_pan = 0.0f;
			m_loopPos = -1;
			m_loopEnd = 0;
		}
	}

	/**
	 * Codes: 0 idle, 1 stopping, 2 starting or leaving pause, 3 playing, 4 entering or in pause,
	 * -1 for PLAYSTAT_UNKNOWN.
	 */
	int getPlayStat() {
		int ret;
		switch (m_stat) {
		case PLAYSTAT_NOP: {
			ret = 0;
			break;
		}
		case PLAYSTAT_PLAY:
		case PLAYSTAT_PREP:
		case PLAYSTAT_PREP2:
		case PLAYSTAT_STOP2PLAY:
		case PLAYSTAT_PAUSEOUT: {
			ret = 2;
			break;
		}
		case PLAYSTAT_PLAYING: {
			ret = 3;
			break;
		}
		case PLAYSTAT_STOP:
		case PLAYSTAT_STOPING: {
			ret = 1;
			break;
		}
		case PLAYSTAT_PAUSEIN:
		case PLAYSTAT_PAUSING:
		case PLAYSTAT_PAUSE: {
			ret = 4;
			break;
		}
		default: {
			ret = -1;
			break;
		}
		}
		return ret;
	}

	// 再生中かの確認 // 0:再生していない、1:再生中
	int isPlaying() {
		// Every state but NOP counts as busy, stop and pause stages included.
		int ret;
		switch (m_stat) {
		case PLAYSTAT_NOP: {
			ret = 0;
			break;
		}
		default: {
			ret = 1;
			break;
		}
		}
		return ret;
	}

	// ポーズ中かの確認 // 0:ポーズ中でない、1:ポーズ中
	int isPausing() {
		int ret;
		switch (m_stat) {
		case PLAYSTAT_PAUSEIN:
		case PLAYSTAT_PAUSING:
		case PLAYSTAT_PAUSE: {
			ret = 1;
			break;
		}
		default: {
			ret = 0;
			break;
		}
		}
		return ret;
	}

	private void _logD(String msg) {
	}

	private void _logW(String msg) {
	}

	private void _logE(String msg) {
	}

	// 再生
	void play() {
		// From idle this asks for a fresh start; any other stage gets a replay request, which
		// tick() handles by stopping and then starting again.
		switch (m_stat) {
		case PLAYSTAT_NOP: {
			_logD(String.format("%d:play req", m_noChannel));
			setReq(_F_PLAY);
			break;
		}
		default: {
			_logD(String.format("%d:replay req", m_noChannel));
			setReq(_F_REPLAY);
			break;
		}
		}
	}

	// ポーズのON
	void pauseOn() { m_fPause |= 1; }

	// ポーズのOFF
	void pauseOff() { m_fPause &= ~1; }

	/**
	 * Uses bit 2 of m_fPause, separate from pauseOn(), so both must be cleared before playback
	 * resumes.
	 */
	void suspend() { m_fPause |= 2; }

	void resume() { m_fPause &= ~2; }

	// 停止
	void stop() {
		_logD(String.format("%d:stop req ?", m_noChannel));
		// Idle channels ignore stop, so no stop bit is left pending for a later play.
		if (isPlaying() != 0) {
			_logD(String.format("%d:stop req !", m_noChannel));
			setReq(_F_STOP);
		}
	}

	// 音量の変更
	void setVol(float v) {
		// Negative values are mirrored and the result is capped at 4.0; e.g. -5.0 becomes 5.0 and
		// then 4.0.
		if (v < 0) {
			v *= -1.0f;
		}
		m_vol = (v > 4.0f) ? 4.0f : v;
		m_updateReq = (m_updateRcv + 1) & 1; // 音量更新要求
	}

	void setPan(float pan) {
		// Wraps pan into (-2, 2], then reflects values beyond ±1 back inside. Example: 2.5 wraps
		// to -1.5, which reflects to -2 - (-1.5) = -0.5; 1.5 becomes 0.5.
		while (pan > 2.0f)
			pan -= 4.0f;
		while (pan <= -2.0f)
			pan += 4.0f;
		if (pan > 1.0f)
			pan = 2.0f - pan;
		if (pan < -1.0f)
			pan = -2.0f - pan;
		m_pan = pan;
		m_updateReq = (m_updateRcv + 1) & 1; // 音量更新要求
	}

	// 現在の位置を取得
	int getPos() {
		// Returns 0 when there is no player or the player rejects the query.
		int ret = 0;
		if (m_mp != null) {
			try {
				ret = m_mp.getCurrentPosition();
			} catch (IllegalStateException e) {
				return ret;
			} catch (Exception e) {
				return ret;
			}
		}
		return ret;
	}

	// トータル時間の取得
	int getLen() {
		// -1 means no player exists; PLAYING compares this with the duration saved at prepare.
		int ret = -1;
		if (m_mp != null) {
			ret = m_mp.getDuration();
		} else {
			_logW(String.format(" %d:len:m_mp is null !", m_noChannel));
		}
		return ret;
	}

	// 音量、パンポット情報を反映
	void updateParam() {
		if (m_mp == null) {
			_logW(String.format("%d:update:m_mp is null !", m_noChannel));
			return;
		} else {
			// Pan in [-1, 1] maps to a right index 0..64 and a mirrored left index. Example: pan
			// -0.5 gives (int)(-16.0)+32 = 16 on the right and 48 on the left, so the left is
			// louder; pan 1.0 gives right 64 and left 0, silencing the left.
			int iPanL = 64 - ((int) (m_pan * 32.0f) + 32);
			int iPanR = (int) (m_pan * 32.0f) + 32;
			m_volL = m_vol * aPanpot[iPanL];
			m_volR = m_vol * aPanpot[iPanR];
			// The gains are stored even when idle but are pushed to the player only while the
			// channel is busy.
			if (isPlaying() != 0) {
				try {
					m_mp.setVolume(m_volL, m_volR);
				} catch (Exception e) {
					_logE(String.format("%d:can't update:%6.3f %6.3f", m_noChannel, m_volL, m_volR));
					if (_enableException != 0) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	// フレーム
	void tick() {
		int nowPos;
		if (m_noChannel < 0) {
			_logD(String.format("%d:tick: channel ?? ", m_noChannel));
		}

		// Read once per tick; m_oldTime holds the previous tick's time, so stages add the elapsed
		// step to m_playTime.
		m_curTime = System.currentTimeMillis();

		// Cases fall through so one tick can run several stages; e.g. a play request goes from NOP
		// through PLAY into PREP in one call. A break ends the tick.
		switch (m_stat) {
		case PLAYSTAT_NOP: {
			if (isReq(_F_PLAY) == 0 && isReq(_F_REPLAY) == 0) {
				break;
			}
			// Both start bits are acknowledged here, so a play and a replay posted together start
			// once.
			setRcv(_F_PLAY);
			setRcv(_F_REPLAY);

			m_usingSuccess = false;
			m_stat = PlayStat.PLAYSTAT_PLAY;
		}
		case PLAYSTAT_STOP2PLAY: {
			m_stat = PlayStat.PLAYSTAT_PLAY;
		}
		case PLAYSTAT_PLAY: {
			if (isReq(_F_STOP) != 0) { // ストップ要求
				_logD(String.format("%d:PLAYSTAT_PLAY:tick stop !", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			} else if (isReq(_F_REPLAY) != 0) { // 新規再生要求
				_logD(String.format("%d:PLAYSTAT_PLAY:tick: new play req.", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}

			// 同時再生数カウント
			if (!common.incUsingMP()) {
				break;
			}
			m_usingSuccess = true;

			// A failed creation goes to STOP, whose STOPING step gives back the slot just taken.
			if (initPlayer() < 0) {
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}
			m_stat = PlayStat.PLAYSTAT_PREP;
		}
		case PLAYSTAT_PREP: {
			if (m_mp == null) {
				_logW(String.format("%d:m_mp is null", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}
			// -1 matches no real position, so the first PLAYING tick records a fresh update time
			// and the stall timer starts there.
			m_latestPos = -1;
			m_playTime = 0;
			m_started = false;

			// Only file playback needs a data source and a blocking prepare(); a player created
			// from a resource id skips this block.
			if (!m_sndPath.equals("")) {
				m_sndPathP = new String(m_sndPath);
				_logD(String.format("%d:sndpathP:%s", m_noChannel, m_sndPathP));

				try {
					m_fis = new FileInputStream(m_sndPathP);
					if (m_fis == null) {
						_logD(String.format("%d:tick:open[%s]", m_noChannel, m_sndPathP));
						m_stat = PlayStat.PLAYSTAT_STOP;
						break;
					}
					_logD(String.format("%d:tick:open[%s]", m_noChannel, m_sndPathP));
				} catch (IOException e) {
					_logE(String.format("%d:tick:error:can't open[%s]", m_noChannel, m_sndPathP));
					if (_enableException != 0) {
						e.printStackTrace();
					}
					m_stat = PlayStat.PLAYSTAT_STOP;
					break;
				}
				try {
					m_mp.setDataSource(m_fis.getFD());
				} catch (IllegalArgumentException e) {
					_logE(String.format("%d:tick:PLAYSTAT_PREP:setDataSource:error IllegalArgumentException",
							m_noChannel));
					if (_enableException != 0) {
						e.printStackTrace();
					}
					m_stat = PlayStat.PLAYSTAT_STOP;
					break;
				} catch (IllegalStateException e) {
					_logE(String.format("%d:tick:PLAYSTAT_PREP:setDataSource:error IllegalStateException",
							m_noChannel));
					if (_enableException != 0) {
						e.printStackTrace();
					}
					m_stat = PlayStat.PLAYSTAT_STOP;
					break;
				} catch (IOException e) {
					_logE(String.format("%d:tick:PLAYSTAT_PREP:setDataSource:error IOException", m_noChannel));
					if (_enableException != 0) {
						e.printStackTrace();
					}
					m_stat = PlayStat.PLAYSTAT_STOP;
					break;
				}

				m_mp.setAudioStreamType(_STREAMTYPE);
				try {
					m_mp.prepare();
				} catch (IllegalStateException e) {
					_logE(String.format("%d:tick:PLAYSTAT_PREP:prepare:error IllegalStateException", m_noChannel));
					if (_enableException != 0) {
						e.printStackTrace();
					}
					m_stat = PlayStat.PLAYSTAT_STOP;
					break;
				} catch (IOException e) {
					_logE(String.format("%d:tick:PLAYSTAT_PREP:prepare:error IOException", m_noChannel));
					if (_enableException != 0) {
						e.printStackTrace();
					}
					m_stat = PlayStat.PLAYSTAT_STOP;
					break;
				}

			}
			// A loop restart (the track's duration still known) starts again at the loop position.
			if (m_duration != 0) { m_mp.seekTo(m_loopPos); }
			// Saved so PLAYING can detect a changed duration and the next loop restart knows to
			// seek.
			m_duration = m_mp.getDuration();

			// PREP2 now waits on later ticks until the prepared listener sets m_started or
			// m_error.
			m_stat = PlayStat.PLAYSTAT_PREP2;
			break;
		}
		case PLAYSTAT_PREP2:
		case PLAYSTAT_PAUSEOUT: {
			if (m_mp == null) {
				_logW(String.format("%d:m_mp is null", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}
			// A stop or replay request abandons the start before playback is reported.
			if (isReq(_F_STOP) != 0 || isReq(_F_REPLAY) != 0) {
				_logD(String.format("%d:cansel !", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}
			_logD(String.format("%d:Tick:Play / Loop:%s", m_noChannel, m_loopPos < 0 ? "Off" : "On"));

			if (m_error) {
				_logW(String.format("%d:mp start error", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			} else if (m_started) {
				// Leaving pause restarts the paused player, and its position counts as moved.
				if (m_stat == PlayStat.PLAYSTAT_PAUSEOUT) { m_mp.start(); m_latestPos = -1; }
				m_stat = PlayStat.PLAYSTAT_PLAYING;
				break;
			} else {
				break;
			}
		}
		case PLAYSTAT_PLAYING: {
			if (m_mp == null) {
				_logW(String.format("%d:m_mp is null", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}
			if (isReq(_F_STOP) != 0 || isReq(_F_REPLAY) != 0) { // ストップ要求・新規再生要求
				_logD(String.format("%d:PLAYSTAT_PLAYING:tick stop !", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}

			// A different duration means the player no longer holds the prepared track, so the
			// channel stops.
			if (m_duration != getLen()) {
				_logW(String.format("%d:tick: error duration : %d != %d", m_noChannel, m_duration,
						getLen()));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}
			nowPos = getPos();
			// Pulls the play clock back to the real position when it has run ahead while the
			// player still plays, e.g. after a loop seek.
			if (m_playTime > nowPos && nowPos > 0 && m_mp.isPlaying()) {
				m_playTime = nowPos;
			}

			if (m_latestPos != nowPos) {
				m_latestPosUpdateTime = m_curTime;
				m_latestPos = nowPos;
			}
			// A position frozen for over 2000 ms skips normal handling and drops to the
			// end-of-play code below, which restarts a looping track or stops.
			if (m_curTime - m_latestPosUpdateTime > _TIMEOUT_REPLAY) {
				_logW(String.format("%d:tick:Terminated during a seek request ? : %d", m_noChannel,
						nowPos));
			} else if (nowPos >= m_duration && m_loopPos < 0) { // 曲が終わったら
				// Past the end without looping, the clock keeps running until it reaches the
				// duration before the channel stops.
				if (m_playTime < m_duration) {
					m_playTime += (m_curTime - m_oldTime);
					break;
				}
				_logD(String.format("%d:tick:play end : %d(%d) >= %d", m_noChannel, nowPos, m_playTime,
						m_duration));
			} else if (nowPos >= 0) {
				// 再生中
				if (m_fPause != 0) {
					// Either pause bit moves to PAUSE, which pauses the player on the next tick.
					m_stat = PlayStat.PLAYSTAT_PAUSE;
					break;
				}

				// 音量、パンポット変更リクエスト処理
				m_playTime += (m_curTime - m_oldTime);
				if (m_updateRcv != m_updateReq) { // パラメータ更新あり
					m_updateRcv = m_updateReq;
					updateParam();
				}

				if (m_loopPos >= 0) {
					int nowLoopEnd = m_loopEnd;
					// A loop end of zero or less counts back from the track end: with a 60000 ms
					// track, -5000 gives 55000 and 0 gives 60000.
					if (nowLoopEnd <= 0) {
						nowLoopEnd = m_duration + nowLoopEnd;
					}
					// 前回のループ位置リセットリクエスト有効
					if (m_reqLoopPos > 0) {
						// 準備できるまでその場で待機
						if (!m_mp.isPlaying()) {
							break;
						}

						// The seek has landed once the position falls below the one recorded when
						// it was asked for. Example: a seek to 10000 requested at 55010; a later
						// reading of 10030 resets the clock to 10000 plus this tick's step and
						// clears the request.
						if (nowPos < m_reqLoopPos) {
							_logD(String.format("%d:Tick:Loop : set %d -> %d", m_noChannel, nowPos,
									m_loopPos));
							m_playTime = m_loopPos;
							m_playTime += (m_curTime - m_oldTime);
							m_reqLoopPos = 0;
						}
					} else if (m_loopPos >= 0 && (nowPos >= m_duration - 100 || nowPos >= nowLoopEnd)) {
						_logD(String.format("%d:Tick:Loop : req %d -> %d", m_noChannel, nowPos,
								m_loopPos));

						m_mp.seekTo(m_loopPos);
						m_reqLoopPos = nowPos;
					}
				}

				// 再生中または時間内なら継続
				if (m_mp.isPlaying() || (int) m_playTime < m_duration) {
					break;
				}
			}

			// A looping track that ended or stalled is rebuilt: the player is stopped, its file
			// closed and the player reset, and then PREP prepares it again and, with m_duration
			// nonzero, seeks to the loop start.
			if (m_loopPos >= 0) {
				_logD(String.format("Tick:Loop : over"));
				if (m_mp.isPlaying()) {
					m_mp.stop();
				}

				try {
					// A player made from a resource id opened no file.
					if (m_fis != null) { m_fis.close(); }
				} catch (IOException e) {
					_logE(String.format("%d:tick:close error IOException", m_noChannel));
					if (_enableException != 0) {
						e.printStackTrace();
					}
				}
				m_fis = null;

				// A reset player takes no seek; PREP seeks to the loop position once it is prepared.
				m_mp.reset();
				m_stat = PlayStat.PLAYSTAT_PREP;
				break;
			}

			// 次の処理へ進む
			_logD(String.format("Tick:play fin."));
			// Falls straight into STOP in the same tick.
			m_stat = PlayStat.PLAYSTAT_STOP;
		}
		case PLAYSTAT_STOP: {
			// Acknowledges any stop request so it is not acted on again after a restart.
			setRcv(_F_STOP);
			m_stat = PlayStat.PLAYSTAT_STOPING;
			break;
		}
		case PLAYSTAT_STOPING: {
			boolean req = false;
			// Read before releasePlayer() because initMember() clears both request words, which
			// would lose the replay.
			if (isReq(_F_REPLAY) != 0) {
				req = true;
				setRcv(_F_REPLAY);
			} else
				req = false;
			// releasePlayer() also resets m_stat to NOP; the stage is set again below.
			releasePlayer();

			// 再生終了
			if (m_usingSuccess) {
				common.decUsingMP();
				m_usingSuccess = false;
			}

			if (req) {
				_logD(String.format("%d:Tick:replay", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_PLAY;
			} else {
				m_stat = PlayStat.PLAYSTAT_NOP;
			}
			break;
		}
		// PAUSE falls into PAUSEIN, so the player's pause() is called and the stage moves to
		// PAUSING.
		case PLAYSTAT_PAUSE: {
			if (m_mp == null) {
				_logW(String.format("%d:m_mp is null", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}
		}
		case PLAYSTAT_PAUSEIN: {
			if (m_mp == null) {
				_logW(String.format("%d:m_mp is null", m_noChannel));
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}
			try {
				m_mp.pause();
			} catch (Exception e) {
				_logE(String.format("%d:pause error", m_noChannel));
				if (_enableException != 0)
					e.printStackTrace();
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}
			m_stat = PlayStat.PLAYSTAT_PAUSING;
		}
		case PLAYSTAT_PAUSING: {
			// With both pause bits cleared the stage becomes PAUSEOUT, which restarts the player
			// next tick; a stop or replay request below overrides it.
			if (m_fPause == 0) {
				m_stat = PlayStat.PLAYSTAT_PAUSEOUT;
			}

			if (isReq(_F_STOP) != 0) { // ストップ要求 // 無理やり抜ける
				// remove the player
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			} else if (isReq(_F_REPLAY) != 0) { // 新規再生要求
				// remove the player
				m_stat = PlayStat.PLAYSTAT_STOP;
				break;
			}
			break;
		}
		default:
			break;
		}

		// Reached after every break inside the switch, so the next tick measures its step from
		// now.
		m_oldTime = m_curTime;
	}

	// 再生中を解除、破棄
	private void releasePlayer() {
		// Keeps the channel number and the caller's settings while dropping the player and
		// per-play state.
		termPlayer();
		initMember(m_noChannel, false);
	}

	// 再生済みプレイヤーの破棄
	private void termPlayer() {
		_logD(String.format("%d:termPlayer()", m_noChannel));
		// Stop, reset and release failures are logged and the references are cleared regardless.
		if (m_active != 0) {
			if (m_mp != null) {

				try {
					if (m_mp.isPlaying()) {
						m_mp.stop();
					}
					m_mp.reset();
					m_mp.release();
				} catch (Exception e) {
					_logE(String.format("%d:tick:close error IOException", m_noChannel));
					if (_enableException != 0) {
						e.printStackTrace();
					}
				}
				m_mp = null;
			}

			if (m_fis != null) {
				try {
					m_fis.close();
				} catch (IOException e) {
					_logE(String.format("%d:tick:close error IOException", m_noChannel));
					if (_enableException != 0) {
						e.printStackTrace();
					}
				}
				m_fis = null;
			}
		}
	}

	// プレイヤーの生成
	private int initPlayer() {
		int ret = 0;
		_logD(String.format("%d:initPlayer()", m_noChannel));

		// Any previous player is freed first, so the old one is released before a new one replaces
		// it.
		termPlayer();

		if (!m_sndPath.equals("")) {
			m_mp = new MediaPlayer();
		} else {
			// A null result here makes initPlayer() return -1, and tick() moves to STOP.
			m_mp = MediaPlayer.create(m_context, m_sndId);
		}
		if (m_mp == null) {
			_logW(String.format("%d:initPlayer():Create:NG", m_noChannel));
			ret = -1;
		} else {

			m_mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					switch (what) {
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						_logE(String.format(" %d:Error SERVER_DIED ... %d / %d", m_noChannel, extra,
								common.getUsingMP()));
						break;
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						_logE(String.format(" %d:Error UNKNOWN ... %d / %d", m_noChannel, extra, common.getUsingMP()));
						break;
					default:
						_logE(String.format(" %d:Error ??(%d) ... %d / %d", m_noChannel, what, extra,
								common.getUsingMP()));
						break;
					}
					// Returning false leaves the error unhandled by this listener; the channel
					// state is not changed here.
					return false;
				}
			});

			m_mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// On failure the player is reset and m_error is set, which the PREP2 stage
					// turns into a stop.
					try {
						mp.start();
						// 音量設定
						updateParam();
						m_started = true;
					} catch (IllegalStateException e) {
						mp.reset();
						m_error = true;
						_logE(String.format("prepared:error IllegalStateException"));
					} catch (Exception e) {
						mp.reset();
						m_error = true;
						_logE(String.format("prepared:error Exception"));
					}
				}
			});

			m_active = 1;
		}
		return ret;
	}
};
