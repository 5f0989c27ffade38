/*
 * Reads the player mode from the default shared preferences under "player_mode", STREAM when it is
 * unset; an unknown stored name makes valueOf throw.
 */
package com.ixtaren.yelyelpramuka;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name()));
    }
}
