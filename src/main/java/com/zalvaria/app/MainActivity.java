/*
 * Runs the main screen of an audio player. It connects a media session controller to
 * PlayerService, drives play, pause, mute and volume through it, and keeps the buttons, status
 * text and scope view in step through a player listener. Two self-rescheduling runnables on a
 * main-thread handler poll a now-playing endpoint every 5 seconds and an events endpoint every 60
 * seconds. Each fetch runs on a two-thread pool, and the parsed results are handed back with
 * runOnUiThread. Events are shown as horizontally scrolling cards built in code, and each card can
 * open its event page or share a text summary. The destroyed flag, set first in onDestroy, stops
 * polling and late controller callbacks before the listeners, the controller future and the pool
 * are released.
 */
package com.zalvaria.app;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * The base site is read from a system property, with a built-in fallback; every endpoint and
     * page URL below is built from it.
     */
    private static final String SITE_URL = System.getProperty("lakeside.site", "https://lakeside-radio.example");
    private static final String NOW_PLAYING_URL = SITE_URL + "/api/nowplaying";
    private static final String EVENTS_URL = SITE_URL + "/api/events";
    private static final String EVENTS_PAGE_URL = SITE_URL + "/events.html";
    private static final String EVENT_PAGE_URL = SITE_URL + "/event.html?id=";

    /**
     * Polling periods are 5 s for now-playing and 60 s for events. Each delay counts from when the
     * previous run was dispatched, not from when its fetch finished.
     */
    private static final long NOW_PLAYING_INTERVAL_MS = 5_000L;
    private static final long EVENTS_INTERVAL_MS = 60_000L;

    /**
     * Main-looper handler that drives both polling runnables, so their scheduling and destroyed
     * checks happen on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads carry the blocking HTTP calls, so a now-playing request and an events
     * request can run at once without stalling the UI; onDestroy interrupts them with shutdownNow.
     */
    private final ExecutorService networkExecutor = Executors.newFixedThreadPool(2);

    /**
     * Kept so onDestroy can release it even if the connection never completed. mediaController
     * stays null until the future succeeds, and every control handler checks for that.
     */
    private ListenableFuture<MediaController> controllerFuture;
    private MediaController mediaController;

    private TextView nowPlayingTitle;
    private TextView nowPlayingArtist;
    private TextView playerStatus;
    private TextView playPauseButton;
    private TextView muteButton;
    private TextView volumeValue;
    private TextView scopeDb;
    private TextView eventsEmpty;
    private LinearLayout eventsContainer;
    private HorizontalScrollView eventsScroll;
    private SeekBar volumeSeekBar;
    private HfmScopeView scopeView;

    /**
     * Last non-zero volume, restored by the mute toggle; it starts at full volume.
     */
    private float volumeBeforeMute = 1f;
    /**
     * True while the user drags the seek bar, so that volume callbacks do not move the thumb under
     * the finger.
     */
    private boolean userChangingVolume = false;
    /**
     * Set at the start of onDestroy. The polling runnables and the controller callback check it so
     * that no new work starts after teardown.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters: views must be bound before listeners are attached and before
        // connectPlayer, whose callbacks write to those views.
        bindViews();
        configurePlayerControls();
        configureLinks();
        connectPlayer();

        // Posting instead of calling runs the first fetches after onCreate returns; each runnable
        // then reposts itself.
        handler.post(nowPlayingPoll);
        handler.post(eventsPoll);
    }

    private void bindViews() {
        nowPlayingTitle = findViewById(R.id.nowPlayingTitle);
        nowPlayingArtist = findViewById(R.id.nowPlayingArtist);
        playerStatus = findViewById(R.id.playerStatus);
        playPauseButton = findViewById(R.id.playPauseButton);
        muteButton = findViewById(R.id.muteButton);
        volumeValue = findViewById(R.id.volumeValue);
        scopeDb = findViewById(R.id.scopeDb);
        eventsEmpty = findViewById(R.id.eventsEmpty);
        eventsContainer = findViewById(R.id.eventsContainer);
        eventsScroll = findViewById(R.id.eventsScroll);
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        scopeView = findViewById(R.id.scopeView);

        // Views are only touched inside runOnUiThread, whatever thread the callback comes from.
        // Samples are scaled by the controller volume so the trace follows it; for example, 0.8 at
        // volume 0.5 is drawn as 0.4. Null or empty arrays are passed on unscaled.
        PlayerService.setScopeListener(samples -> runOnUiThread(() -> {
            if (scopeView == null) return;
            if (samples == null || samples.length == 0) {
                scopeView.setSamples(samples);
                return;
            }

            // Full gain is used until the controller has connected.
            float gain = mediaController != null ? mediaController.getVolume() : 1f;
            float[] adjusted = new float[samples.length];
            for (int i = 0; i < samples.length; i++) {
                adjusted[i] = samples[i] * gain;
            }
            scopeView.setSamples(adjusted);
        }));

        // Play stays disabled until connectPlayer obtains a controller.
        playPauseButton.setEnabled(false);
        scopeView.setActive(false);
    }

    private void configurePlayerControls() {
        // Toggles on the controller's own playing state, not on a local flag. Starting playback
        // shows the connecting status at once, and updatePlayerUi replaces it once the player
        // reports a change.
        playPauseButton.setOnClickListener(v -> {
            if (mediaController == null) return;

            if (mediaController.isPlaying()) {
                mediaController.pause();
            } else {
                playerStatus.setText(R.string.player_status_connecting);
                mediaController.play();
            }
        });

        muteButton.setOnClickListener(v -> {
            if (mediaController == null) return;

            float current = mediaController.getVolume();
            // Volumes at or below 0.001 count as muted. Unmuting restores the remembered level, or
            // full volume if the remembered level is itself near zero.
            if (current > 0.001f) {
                volumeBeforeMute = current;
                mediaController.setVolume(0f);
            } else {
                float restore = volumeBeforeMute > 0.001f ? volumeBeforeMute : 1f;
                mediaController.setVolume(restore);
            }
        });

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label always follows the thumb, but only user drags reach the controller.
                // setProgress from updateVolumeUi arrives with fromUser false, which prevents a
                // feedback loop. Progress is read as a percent, so 75 becomes volume 0.75.
                volumeValue.setText(String.valueOf(progress));
                if (fromUser && mediaController != null) {
                    float next = progress / 100f;
                    mediaController.setVolume(next);
                    // Dragging to zero keeps the earlier level as the one to restore.
                    if (next > 0.001f) {
                        volumeBeforeMute = next;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userChangingVolume = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userChangingVolume = false;
            }
        });
    }

    private void configureLinks() {
        findViewById(R.id.allEventsButton).setOnClickListener(v -> openUrl(EVENTS_PAGE_URL));
    }

    private void connectPlayer() {
        // Binds to the session exposed by PlayerService. buildAsync returns at once, and the
        // listener runs when the connection succeeds or fails.
        SessionToken token = new SessionToken(this, new ComponentName(this, PlayerService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();

        controllerFuture.addListener(() -> {
            try {
                // The activity may have been destroyed while connecting; in that case the
                // controller is not used.
                if (destroyed) return;
                mediaController = controllerFuture.get();
                // From here on, playback and volume changes reach the UI through playerListener.
                // The two update calls bring the screen in line with the state the controller
                // already had.
                mediaController.addListener(playerListener);
                playPauseButton.setEnabled(true);
                updatePlayerUi();
                updateVolumeUi(mediaController.getVolume());
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    playPauseButton.setEnabled(false);
                    playerStatus.setText(R.string.player_status_ready);
                    scopeView.setActive(false);
                    scopeDb.setText(R.string.audio_scope_idle);
                });
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Playback events re-read the full state from the controller rather than using the callback
     * argument. Volume changes pass their value straight to updateVolumeUi.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updatePlayerUi();
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            updatePlayerUi();
        }

        @Override
        public void onVolumeChanged(float volume) {
            updateVolumeUi(volume);
        }
    };

    /**
     * Wrapped in runOnUiThread so it can be called from the controller-future listener as well as
     * from player callbacks. Playing takes precedence, buffering shows connecting, and any other
     * state shows ready.
     */
    private void updatePlayerUi() {
        runOnUiThread(() -> {
            if (mediaController == null) {
                playPauseButton.setSelected(false);
                playPauseButton.setText(R.string.player_play);
                scopeView.setActive(false);
                scopeDb.setText(R.string.audio_scope_idle);
                return;
            }

            boolean isPlaying = mediaController.isPlaying();
            int state = mediaController.getPlaybackState();
            playPauseButton.setSelected(isPlaying);
            playPauseButton.setText(isPlaying ? R.string.player_pause : R.string.player_play);
            scopeView.setActive(isPlaying);

            if (isPlaying) {
                playerStatus.setText(R.string.player_status_live);
                scopeDb.setText("LIVE");
            } else if (state == Player.STATE_BUFFERING) {
                playerStatus.setText(R.string.player_status_connecting);
                scopeDb.setText(R.string.audio_scope_idle);
            } else {
                playerStatus.setText(R.string.player_status_ready);
                scopeDb.setText(R.string.audio_scope_idle);
            }
        });
    }

    private void updateVolumeUi(float volume) {
        runOnUiThread(() -> {
            // Volume becomes a clamped whole percent: 0.456 rounds to 46, and values outside 0..1
            // end up as 0 or 100.
            int percent = Math.max(0, Math.min(100, Math.round(volume * 100f)));
            if (!userChangingVolume) {
                volumeSeekBar.setProgress(percent);
            }
            volumeValue.setText(String.valueOf(percent));
            muteButton.setText(percent == 0 ? R.string.volume_muted : R.string.volume_mute);
            // Any non-zero volume, including one set outside this screen, becomes the level to
            // restore after mute.
            if (percent > 0) {
                volumeBeforeMute = volume;
            }
        });
    }

    /**
     * loadNowPlaying only queues work, so the runnable reposts itself at once. Once destroyed is
     * set, nothing reposts and the chain ends.
     */
    private final Runnable nowPlayingPoll = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            loadNowPlaying();
            handler.postDelayed(this, NOW_PLAYING_INTERVAL_MS);
        }
    };

    private void loadNowPlaying() {
        networkExecutor.execute(() -> {
            try {
                // Fetching and parsing happen on the worker thread; only the final strings are
                // posted to the UI. A blank title or artist is shown as the fallback text.
                String body = fetchText(NOW_PLAYING_URL);
                JSONObject root = new JSONObject(body);
                JSONObject track = findTrackObject(root);
                String title = firstText(track, "title", "track_title", "song", "name");
                String artist = firstText(track, "artist", "track_artist", "performer");
                String displayTitle = title.isEmpty() ? getString(R.string.now_playing_fallback) : title;
                String displayArtist = artist.isEmpty() ? getString(R.string.now_playing_artist_fallback) : artist;
                runOnUiThread(() -> {
                    nowPlayingTitle.setText(displayTitle);
                    nowPlayingArtist.setText(displayArtist);
                });
            } catch (Exception ignored) {
                // Keep the last visible value.
            }
        });
    }

    /**
     * Accepts several response shapes. It first tries the known wrapper keys that hold an object.
     * It then takes any nested object, in iterator order, that has a title or an artist. Failing
     * both, it returns the root itself for flat responses.
     */
    private JSONObject findTrackObject(JSONObject root) {
        String[] nestedKeys = {"track", "current", "nowPlaying", "now_playing", "song"};
        for (String key : nestedKeys) {
            JSONObject object = root.optJSONObject(key);
            if (object != null) return object;
        }

        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            JSONObject object = root.optJSONObject(keys.next());
            if (object != null) {
                String title = firstText(object, "title", "track_title", "song", "name");
                String artist = firstText(object, "artist", "track_artist", "performer");
                if (!title.isEmpty() || !artist.isEmpty()) {
                    return object;
                }
            }
        }
        return root;
    }

    /**
     * Returns the first key whose trimmed value is non-empty and is not the literal text null in
     * any letter case. Otherwise it returns "", so callers never get null; a null object also
     * yields "".
     */
    private String firstText(JSONObject object, String... keys) {
        if (object == null) return "";
        for (String key : keys) {
            String value = object.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) {
                return value;
            }
        }
        return "";
    }

    private final Runnable eventsPoll = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            loadEvents();
            handler.postDelayed(this, EVENTS_INTERVAL_MS);
        }
    };

    private void loadEvents() {
        networkExecutor.execute(() -> {
            try {
                // Entries that are not objects, or that lack a title or an event_date, are
                // skipped, and missing optional fields become "". The whole list is replaced on
                // the UI thread, so an empty result shows the placeholder.
                String body = fetchText(EVENTS_URL);
                JSONArray array = extractEventsArray(body);
                List<EventItem> events = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject raw = array.optJSONObject(i);
                    if (raw == null) continue;
                    String title = raw.optString("title", "").trim();
                    String eventDate = raw.optString("event_date", "").trim();
                    if (!title.isEmpty() && !eventDate.isEmpty()) {
                        EventItem event = new EventItem();
                        event.title = title;
                        event.eventDate = eventDate;
                        event.eventTime = raw.optString("event_time", "").trim();
                        event.city = raw.optString("city", "").trim();
                        event.organizer = raw.optString("organizer_name", "").trim();
                        event.category = raw.optString("category", "").trim();
                        event.description = raw.optString("description", "").trim();
                        event.publicEventId = raw.optString("public_event_id", "").trim();
                        events.add(event);
                    }
                }

                runOnUiThread(() -> renderEvents(events));
            } catch (Exception ignored) {
                // Keep placeholder or the previously rendered events.
            }
        });
    }

    /**
     * Accepts a bare array, or an object that wraps it under events, items or data, checked in
     * that order. A valid object with none of these keys gives an empty array, which clears the
     * shown events. Malformed JSON throws, and the caller then keeps the old cards.
     */
    private JSONArray extractEventsArray(String body) throws Exception {
        String trimmed = body.trim();
        if (trimmed.startsWith("[")) {
            return new JSONArray(trimmed);
        }

        JSONObject root = new JSONObject(trimmed);
        JSONArray direct = root.optJSONArray("events");
        if (direct != null) return direct;

        JSONArray items = root.optJSONArray("items");
        if (items != null) return items;

        JSONArray data = root.optJSONArray("data");
        if (data != null) return data;

        return new JSONArray();
    }

    private void renderEvents(List<EventItem> events) {
        // Cards are rebuilt from scratch on every successful poll.
        eventsContainer.removeAllViews();

        if (events.isEmpty()) {
            eventsScroll.setVisibility(View.GONE);
            eventsEmpty.setVisibility(View.VISIBLE);
            return;
        }

        eventsEmpty.setVisibility(View.GONE);
        eventsScroll.setVisibility(View.VISIBLE);

        // Card width is 88% of the screen, capped at 390 dp. For example, a 1080 px screen at
        // density 2.75 gives min(1073, 950) = 950 px. Height is fixed at 235 dp.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int cardWidth = Math.min(dp(390), Math.round(screenWidth * 0.88f));

        for (int i = 0; i < events.size(); i++) {
            EventItem event = events.get(i);
            View card = createEventCard(event, cardWidth);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, dp(235));
            // Only the gaps between cards get the 16 dp margin, so the last card ends flush.
            if (i < events.size() - 1) {
                params.setMarginEnd(dp(16));
            }
            eventsContainer.addView(card, params);
        }
    }

    private View createEventCard(EventItem event, int cardWidth) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.FILL_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_event_card);
        card.setElevation(dp(4));
        card.setClipToOutline(true);
        card.setClickable(true);
        card.setFocusable(true);

        // Only cards with a public id open the event page; the id is URI-encoded before it is
        // appended to the page URL.
        if (!event.publicEventId.isEmpty()) {
            card.setOnClickListener(v -> openUrl(EVENT_PAGE_URL + Uri.encode(event.publicEventId)));
        }

        LinearLayout dateBlock = new LinearLayout(this);
        dateBlock.setOrientation(LinearLayout.VERTICAL);
        dateBlock.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        dateBlock.setPadding(0, dp(24), 0, 0);
        dateBlock.setBackgroundResource(R.drawable.bg_event_date);
        // The card is laid out as a fixed 74 dp date column, then a 1 dp separator, then content
        // that takes the remaining width through weight 1.
        card.addView(dateBlock, new LinearLayout.LayoutParams(dp(74), ViewGroup.LayoutParams.MATCH_PARENT));

        // parseDate never throws; an unparsable date shows placeholder dashes.
        DateParts date = parseDate(event.eventDate);
        TextView day = textView(date.day, 30, R.color.hfm_white, Typeface.BOLD);
        day.setGravity(Gravity.CENTER);
        dateBlock.addView(day, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView month = textView(date.month, 11, R.color.hfm_orange_event, Typeface.BOLD);
        month.setGravity(Gravity.CENTER);
        month.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams monthLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        monthLp.topMargin = dp(3);
        dateBlock.addView(month, monthLp);

        View separator = new View(this);
        separator.setBackgroundColor(Color.parseColor("#12FFFFFF"));
        card.addView(separator, new LinearLayout.LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(18), dp(23), dp(18), dp(22));
        card.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        String meta = buildEventMeta(event);
        if (!meta.isEmpty()) {
            // Category, time and city are joined and upper-cased with German rules, and shown only
            // when at least one of them is present.
            TextView metaView = textView(meta.toUpperCase(Locale.GERMAN), 10, R.color.hfm_text_dim, Typeface.BOLD);
            metaView.setLetterSpacing(0.08f);
            metaView.setMaxLines(2);
            content.addView(metaView);
        }

        TextView title = textView(event.title, 20, R.color.hfm_text_primary, Typeface.BOLD);
        title.setMaxLines(2);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(8);
        content.addView(title, titleLp);

        // The description, or an empty spacer when there is none, takes the leftover height with
        // weight 1. This keeps the footer at the bottom of the fixed-height card.
        if (!event.description.isEmpty()) {
            TextView description = textView(event.description, 13, R.color.hfm_text_muted, Typeface.NORMAL);
            description.setMaxLines(3);
            LinearLayout.LayoutParams descriptionLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            descriptionLp.topMargin = dp(7);
            content.addView(description, descriptionLp);
        } else {
            View spacer = new View(this);
            content.addView(spacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        // Without an organizer, the footer falls back to a fixed default name.
        TextView organizer = textView(event.organizer.isEmpty() ? "Lakeside-Radio" : event.organizer, 10, R.color.hfm_text_dim, Typeface.BOLD);
        footer.addView(organizer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView share = textView(getString(R.string.event_share), 10, R.color.hfm_orange_light, Typeface.BOLD);
        share.setGravity(Gravity.CENTER);
        share.setPadding(dp(8), dp(7), dp(8), dp(7));
        share.setOnClickListener(v -> shareEvent(event));
        footer.addView(share);
        content.addView(footer);

        return card;
    }

    /**
     * Present parts are joined in order; for example, a category and a city with no time give
     * "category · city".
     */
    private String buildEventMeta(EventItem event) {
        List<String> meta = new ArrayList<>();
        if (!event.category.isEmpty()) {
            meta.add(event.category);
        }
        if (!event.eventTime.isEmpty()) {
            meta.add(event.eventTime);
        }
        if (!event.city.isEmpty()) {
            meta.add(event.city);
        }
        return join(meta, " · ");
    }

    /**
     * Builds the title, then the date with an optional time, then the city and the event link,
     * each on its own line. It offers this text through the system share chooser, with the title
     * as subject and chooser heading.
     */
    private void shareEvent(EventItem event) {
        StringBuilder text = new StringBuilder(event.title);
        if (!event.eventDate.isEmpty()) text.append("\n").append(event.eventDate);
        if (!event.eventTime.isEmpty()) text.append(" · ").append(event.eventTime);
        if (!event.city.isEmpty()) text.append("\n").append(event.city);
        if (!event.publicEventId.isEmpty()) {
            text.append("\n").append(EVENT_PAGE_URL).append(Uri.encode(event.publicEventId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, event.title);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(intent, event.title));
    }

    /**
     * Reads only the first ten characters as an ISO yyyy-MM-dd date, so any trailing time part is
     * ignored. The month is the German short name, upper-cased with dots removed, and the day is
     * zero-padded, so day 7 becomes "07". Shorter or invalid input throws inside and yields "--"
     * and "---".
     */
    private DateParts parseDate(String raw) {
        try {
            String datePart = raw.substring(0, 10);
            LocalDate date = LocalDate.parse(datePart, DateTimeFormatter.ISO_LOCAL_DATE);
            String month = date.getMonth()
                    .getDisplayName(TextStyle.SHORT, Locale.GERMAN)
                    .replace(".", "")
                    .toUpperCase(Locale.GERMAN);
            String day = String.format(Locale.GERMAN, "%02d", date.getDayOfMonth());
            return new DateParts(day, month);
        } catch (Exception ignored) {
            return new DateParts("--", "---");
        }
    }

    /**
     * The size is passed to setTextSize, which reads it as scaled pixels.
     */
    private TextView textView(String text, int sp, int colorRes, int style) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(ContextCompat.getColor(this, colorRes));
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    /**
     * A blocking GET, so it is only called from networkExecutor, with 8 s connect and read
     * timeouts. Line breaks are dropped while reading, which does not affect JSON parsing. On a
     * non-2xx status the error body is read and then an exception is thrown, which callers catch
     * to keep their old content. The connection is disconnected in every case.
     */
    private String fetchText(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Lakeside-Radio-Android");

            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();

            if (stream == null) throw new IllegalStateException("HTTP " + status);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("HTTP " + status);
            }
            return builder.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Used for both the all-events page and single event pages.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            // No app available to open the link.
        }
    }

    /**
     * The separator goes only between items, and an empty list gives "".
     */
    private String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) builder.append(separator);
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Converts density-independent pixels to rounded pixels; for example, 16 dp at density 2.5 is
     * 40 px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    @Override
    protected void onDestroy() {
        // destroyed is set first so that any runnable or controller callback arriving during
        // teardown returns early. Then the poll callbacks and the player listener are removed and
        // the scope callback, which captures this activity, is unregistered. Last, the controller
        // future is released and running fetches are interrupted.
        destroyed = true;
        handler.removeCallbacks(nowPlayingPoll);
        handler.removeCallbacks(eventsPoll);
        if (mediaController != null) {
            mediaController.removeListener(playerListener);
        }
        PlayerService.setScopeListener(null);
        if (controllerFuture != null) {
            MediaController.releaseFuture(controllerFuture);
        }
        networkExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Parsed event. Every field defaults to "", so the card and share code can test isEmpty
     * without null checks.
     */
    private static final class EventItem {
        String title = "";
        String eventDate = "";
        String eventTime = "";
        String city = "";
        String organizer = "";
        String category = "";
        String description = "";
        String publicEventId = "";
    }

    /**
     * Day and month labels for a card's date column.
     */
    private static final class DateParts {
        final String day;
        final String month;

        DateParts(String day, String month) {
            this.day = day;
            this.month = month;
        }
    }
}
