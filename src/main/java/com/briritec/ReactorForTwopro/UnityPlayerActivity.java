/*
 * Subclasses Unity's native player activity, inheriting all behavior without adding any.
 */
package com.briritec.ReactorForTwopro;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
