// Stand-in for Unity's player activity: the host activity the game's activities extend; no player runs here.
package com.unity3d.player;

import android.app.Activity;

/**
 * The game's activity only extends this and calls the Activity lifecycle through super; the player
 * itself (its view, engine and scripts) is not part of the stand-in.
 */
public class UnityPlayerActivity extends Activity {
}
