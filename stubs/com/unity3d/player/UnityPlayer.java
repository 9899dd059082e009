// Stand-in for Unity's own com.unity3d.player.UnityPlayer, which the Unity engine supplies at run
// time. It holds only the field the plug-in reads, is compiled with it and left out of its jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/**
	 * Nothing here assigns this field, unlike Unity, whose player sets it to its activity; the
	 * host example assigns it by hand.
	 */
	public static Activity currentActivity;
}
