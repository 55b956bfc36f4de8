package com.zalvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE = System.getProperty("lakeside.site");
    private static final Duration SECOND = Duration.ofSeconds(1);

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before every test, so each launch connects to nothing and the play button stays
     * disabled.
     */
    @Before
    public void noPlayerService() {
        // No service here: the controller fails the quiet way the app expects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), null);
    }

    @After
    public void closeApp() {
        // controller stays null in a test that never launched, and the teardown is skipped there.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ViewGroup cards() {
        return activity.findViewById(R.id.eventsContainer);
    }

    /**
     * Only shown views count, so hidden parts of a card drop out of the list.
     */
    private List<String> cardTexts(int index) {
        return Station.texts(cards().getChildAt(index), new ArrayList<>());
    }

    @Test
    public void mainScreenOpensWithEveryViewAndPlayDisabledUntilConnected() {
        launch();
        int[] ids = {R.id.nowPlayingTitle, R.id.nowPlayingArtist, R.id.playerStatus, R.id.playPauseButton,
                R.id.muteButton, R.id.volumeValue, R.id.scopeDb, R.id.eventsEmpty, R.id.eventsContainer,
                R.id.eventsScroll, R.id.volumeSeekBar, R.id.scopeView, R.id.allEventsButton};
        for (int id : ids) {
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        assertEquals(R.style.Theme_ZalvaRia, (int) shadowOf(activity).callGetThemeResId());
        // Disabled because noPlayerService leaves the controller without a session.
        assertFalse(activity.findViewById(R.id.playPauseButton).isEnabled());
    }

    @Test
    public void nowPlayingShowsTheFeedFallsBackAndKeepsTheLastValueOnFailure() throws Exception {
        // The title sits under data.track_title with padding; the view is expected to show it
        // trimmed.
        Station.write("nowplaying.json", "{\"station\": {\"id\": 5}, \"data\": {\"track_title\": \" Blue Lake \", \"performer\": \"Ana\"}}");
        launch();
        assertTrue(Station.runUntil(SECOND, () -> text(R.id.nowPlayingTitle).equals("Blue Lake")));
        assertEquals("Ana", text(R.id.nowPlayingArtist));

        // A null title and an empty artist both turn into the fallback strings.
        Station.write("nowplaying.json", "{\"now_playing\": {\"title\": null, \"artist\": \"\"}}");
        assertTrue(Station.runUntil(SECOND, () -> text(R.id.nowPlayingTitle).equals(activity.getString(R.string.now_playing_fallback))));
        assertEquals(activity.getString(R.string.now_playing_artist_fallback), text(R.id.nowPlayingArtist));

        // Title and artist at the top level of the object are read too.
        Station.write("nowplaying.json", "{\"title\": \"Root Song\", \"artist\": \"Root Artist\"}");
        assertTrue(Station.runUntil(SECOND, () -> text(R.id.nowPlayingTitle).equals("Root Song")));

        Station.write("nowplaying.json", "<html>busy</html>");
        Station.runSteps(20);
        assertEquals("Root Song", text(R.id.nowPlayingTitle));
        Station.delete("nowplaying.json");
        Station.runSteps(20);
        assertEquals("Root Artist", text(R.id.nowPlayingArtist));
    }

    /**
     * Five items, of which only the first two have both a title and an event_date, so two cards
     * are expected; the id holds a space and an ampersand to check how it is escaped in the link.
     */
    private static final String EVENTS = "{\"items\": ["
            + "{\"title\": \"Pier Night\", \"event_date\": \"2027-07-03T20:00:00\", \"event_time\": \"20:00\", \"city\": \"Lakeside\","
            + " \"category\": \"Concert\", \"organizer_name\": \"Pier Club\", \"public_event_id\": \"pier night&2\"},"
            + "{\"title\": \"Open House\", \"event_date\": \"2027-12-14\", \"description\": \"Meet the team.\"},"
            + "{\"title\": \"No date\"}, {\"event_date\": \"2027-01-01\"}, 5]}";

    private void launchWithEvents() throws Exception {
        Station.write("events.json", EVENTS);
        launch();
        assertTrue(Station.runUntil(SECOND, () -> cards().getChildCount() == 2));
    }

    @Test
    public void eventsShowOneCardPerUsableEventAndTheEmptyStateWithoutAny() throws Exception {
        launchWithEvents();
        // Card order: day, month, a capitalised line of category, time and city, title, organizer,
        // share label; without an organizer the second card shows its description and then
        // Lakeside-Radio.
        assertEquals(Arrays.asList("03", "JULI", "CONCERT · 20:00 · LAKESIDE", "Pier Night", "Pier Club",
                activity.getString(R.string.event_share)), cardTexts(0));
        assertEquals(Arrays.asList("14", "DEZ", "Open House", "Meet the team.", "Lakeside-Radio",
                activity.getString(R.string.event_share)), cardTexts(1));
        assertEquals(View.GONE, activity.findViewById(R.id.eventsEmpty).getVisibility());

        // A bare array is accepted, and a date that does not parse shows dashes in place of day
        // and month.
        Station.write("events.json", "[{\"title\": \"Broken date\", \"event_date\": \"soon\"}]");
        // Steps of 20 simulated seconds let the events reload come round within runUntil's 15 real
        // seconds.
        assertTrue(Station.runUntil(Duration.ofSeconds(20), () -> cards().getChildCount() == 1));
        assertEquals(Arrays.asList("--", "---"), cardTexts(0).subList(0, 2));

        Station.write("events.json", "{\"events\": []}");
        assertTrue(Station.runUntil(Duration.ofSeconds(20), () -> cards().getChildCount() == 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eventsEmpty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.eventsScroll).getVisibility());
    }

    @Test
    public void tapOnACardOpensItsEventPageAndACardWithoutIdDoesNothing() throws Exception {
        launchWithEvents();
        cards().getChildAt(0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(SITE + "/event.html?id=pier%20night%262", opened.getDataString());

        cards().getChildAt(1).performClick();
        // The second card has no public_event_id, so tapping it starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheEventThroughAChooser() throws Exception {
        launchWithEvents();
        // Share button: third child of the card, fourth child inside that, second child inside
        // that.
        ViewGroup footer = (ViewGroup) ((ViewGroup) ((ViewGroup) cards().getChildAt(0)).getChildAt(2)).getChildAt(3);
        footer.getChildAt(1).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Pier Night", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Lines: title, the raw event_date then the time, city, event link.
        assertEquals("Pier Night\n2027-07-03T20:00:00 · 20:00\nLakeside\n" + SITE + "/event.html?id=pier%20night%262",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void allEventsOpensTheEventsPageAndIgnoresAMissingBrowser() {
        launch();
        activity.findViewById(R.id.allEventsButton).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(SITE + "/events.html", opened.getDataString());

        // With activity checking on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent; the tap must absorb it and start nothing.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.allEventsButton).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
