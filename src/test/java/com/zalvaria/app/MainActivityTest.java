package com.zalvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenOpensWithEveryViewAndPlayDisabledUntilConnected() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        int[] ids = {R.id.nowPlayingTitle, R.id.nowPlayingArtist, R.id.playerStatus, R.id.playPauseButton,
                R.id.muteButton, R.id.volumeValue, R.id.scopeDb, R.id.eventsEmpty, R.id.eventsContainer,
                R.id.eventsScroll, R.id.volumeSeekBar, R.id.scopeView, R.id.allEventsButton};
        for (int id : ids) {
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        assertEquals(R.style.Theme_ZalvaRia, (int) shadowOf(activity).callGetThemeResId());
        View playPause = activity.findViewById(R.id.playPauseButton);
        assertFalse(playPause.isEnabled());
        controller.destroy();
    }
}
