// Stand-in for the YouTube Android Player API's YouTubeBaseActivity: a plain Activity hosting the player fragment.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
