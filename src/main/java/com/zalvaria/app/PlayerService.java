/*
 * Runs a media session service that plays one stream through an ExoPlayer whose audio sink passes
 * decoded audio through a custom processor, which forwards samples to a statically registered
 * scope listener. onCreate builds the processor, sink factory, player and session in that order,
 * then prepares the stream. onGetSession returns the same session to every controller. onDestroy
 * clears the listener, then releases the session before the player.
 */
package com.zalvaria.app;

import android.content.Context;
import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

public class PlayerService extends MediaSessionService {

    public interface ScopeListener {
        void onAudioSamples(float[] samples);
    }

    /**
     * Uses the system property when set, otherwise the default URI; it is read once, when the
     * class loads.
     */
    private static final String STREAM_URL = System.getProperty("lakeside.stream", "https://stream.example/live.mp3");

    /**
     * Static, so a listener can be set whether or not a service instance exists; setScopeListener
     * writes it and onDestroy clears it.
     */
    private static ScopeListener scopeListener;

    private MediaSession mediaSession;
    private ExoPlayer exoPlayer;

    public static void setScopeListener(ScopeListener listener) {
        scopeListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Forwards processed samples to the registered scope listener, read once per call.
        HfmAudioProcessor audioProcessor = new HfmAudioProcessor(samples -> {
            ScopeListener listener = scopeListener;
            if (listener != null) {
                listener.onAudioSamples(samples);
            }
        });

        // Overrides only sink creation, so the sink's processor chain is just the custom
        // processor; the float-output and playback-params flags are ignored.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this) {
            @Override
            protected AudioSink buildAudioSink(
                    Context context,
                    boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams
            ) {
                return new DefaultAudioSink.Builder(context)
                        .setAudioProcessors(new AudioProcessor[]{audioProcessor})
                        .build();
            }
        };

        exoPlayer = new ExoPlayer.Builder(this, renderersFactory).build();
        mediaSession = new MediaSession.Builder(this, exoPlayer).build();

        MediaItem mediaItem = MediaItem.fromUri(STREAM_URL);
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (exoPlayer != null) {
            // Only pauses; the player and session stay alive until onDestroy releases them.
            exoPlayer.pause();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return mediaSession;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so later processor callbacks find null and drop their samples.
        scopeListener = null;

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        super.onDestroy();
    }
}
