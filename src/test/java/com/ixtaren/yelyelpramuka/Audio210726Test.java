package com.ixtaren.yelyelpramuka;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio210726Test {

    @Test
    public void opensWithOneRowPerTrackOfTheArrays() {
        Host host = new Host();
        Audio210726 activity = Robolectric.buildActivity(Audio210726.class).setup().get();
        host.run();

        Resources resources = activity.getResources();
        String[] titles = resources.getStringArray(R.array.Audio210726_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Audio210726_track_descriptions);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            expected.add(titles[i] + " | " + descriptions[i]);
        }
        assertEquals(expected, Host.rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio210726_PlaylistManager.getStatus(activity));
    }
}
