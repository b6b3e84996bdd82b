/*
 * Extends Activity, whereas Unity's class extends NativeActivity.
 */
package com.unity3d.player;

import android.app.Activity;

import com.am.analytics.LifecycleListener;

/**
 * Stand-in for the Unity engine's activity, which is not part of this project. The real engine
 * runs the game's scripts, and they start and stop the analytics; this class does that part of
 * the host's work and nothing more.
 */
public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleListener.onApplicationStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleListener.onApplicationStop();
    }
}
