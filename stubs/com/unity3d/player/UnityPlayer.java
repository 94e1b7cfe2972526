// Stand-in for Unity's player class, which a game gets from Unity: it holds only the activity
// that the plug-in reads. Built for the tests and the example, and kept out of the packaged jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
