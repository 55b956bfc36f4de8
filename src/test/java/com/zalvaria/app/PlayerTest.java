package com.zalvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** MainActivity's controller on PlayerService's session, bound as the start binds it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final Duration TICK = Duration.ofMillis(20);

    private ServiceController<PlayerService> service;
    private Player player;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** A stream of a square wave at half of full scale: every sample is +0.5 or -0.5. */
    @Before
    public void bindService() throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(44 + 3200).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte WAV header: PCM format 1, one channel, 8000 Hz, 16000 bytes a second,
        // 2-byte frames, 16 bits, then 3200 data bytes.
        wav.putInt(0x46464952).putInt(36 + 3200).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).putInt(0x61746164).putInt(3200);
        // 1600 samples, 0.2 s at 8000 Hz: ten at 16384 then ten at -16384, and 16384/32768 gives
        // the 0.5.
        for (int i = 0; i < 1600; i++) wav.putShort((short) (i % 20 < 10 ? 16384 : -16384));
        Station.write("stream.wav", wav.array());
        service = AppLauncher.bindPlayerService(RuntimeEnvironment.getApplication());
        // This is the player the activity's controller drives, so the tests read and set it
        // directly.
        player = service.get().onGetSession(null).getPlayer();
    }

    @After
    public void closeApp() {
        if (controller != null) controller.pause().stop().destroy();
        // Activity first, then service; a test that has already destroyed the service sets the
        // field to null so it is not destroyed twice.
        if (service != null) service.destroy();
    }

    private void launchConnected() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Play stays disabled until the controller connects, so an enabled button marks a live
        // controller.
        assertTrue(Station.runUntil(TICK, () -> activity.findViewById(R.id.playPauseButton).isEnabled()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /** What the scope view would draw. */
    private float[] scopeSamples() {
        try {
            Field samples = HfmScopeView.class.getDeclaredField("samples");
            samples.setAccessible(true);
            return (float[]) samples.get(activity.findViewById(R.id.scopeView));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void playUntilLive() throws Exception {
        List<Boolean> playing = new ArrayList<>();
        // Records each isPlaying change; the listener stays on the player for the rest of the
        // test.
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                playing.add(isPlaying);
            }
        });
        tap(R.id.playPauseButton);
        assertTrue(Station.runUntil(TICK, () -> playing.contains(true)
                && text(R.id.playerStatus).equals(activity.getString(R.string.player_status_live))));
    }

    @Test
    public void playPauseButtonPlaysTheStreamAndPauses() throws Exception {
        launchConnected();
        playUntilLive();
        assertTrue(Station.runUntil(TICK, () -> text(R.id.playPauseButton).equals(activity.getString(R.string.player_pause))));
        assertEquals("LIVE", text(R.id.scopeDb));

        tap(R.id.playPauseButton);
        // Checked without running the looper: the labels change on the tap itself, while
        // playWhenReady only turns false once the looper runs.
        assertEquals(activity.getString(R.string.player_play), text(R.id.playPauseButton));
        assertEquals(activity.getString(R.string.player_status_ready), text(R.id.playerStatus));
        assertEquals(activity.getString(R.string.audio_scope_idle), text(R.id.scopeDb));
        assertTrue(Station.runUntil(TICK, () -> !player.getPlayWhenReady()));
    }

    @Test
    public void muteSilencesAndUnmuteRestoresTheRememberedLevelOrFullVolume() throws Exception {
        player.setVolume(0f);
        launchConnected();
        assertEquals(activity.getString(R.string.volume_muted), text(R.id.muteButton));
        tap(R.id.muteButton);
        // Unmuting with no remembered level gives full volume, shown as 100.
        assertTrue(Station.runUntil(TICK, () -> player.getVolume() == 1f && text(R.id.volumeValue).equals("100")));

        SeekBar seekBar = activity.findViewById(R.id.volumeSeekBar);
        // Calls the listener as a user drag would, fromUser true, so 40 maps to volume 0.4.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40, true);
        assertTrue(Station.runUntil(TICK, () -> player.getVolume() == 0.4f));
        // Mute drops the volume to 0 and the bar to 0; unmute restores the remembered 0.4 and 40.
        tap(R.id.muteButton);
        assertTrue(Station.runUntil(TICK, () -> player.getVolume() == 0f
                && text(R.id.muteButton).equals(activity.getString(R.string.volume_muted))));
        assertEquals(0, seekBar.getProgress());
        tap(R.id.muteButton);
        assertTrue(Station.runUntil(TICK, () -> player.getVolume() == 0.4f
                && text(R.id.muteButton).equals(activity.getString(R.string.volume_mute))));
        assertEquals(40, seekBar.getProgress());
    }

    @Test
    public void volumeBarSetsTheVolumeOnlyForTheUserAndFollowsTheEchoUnlessDragged() throws Exception {
        launchConnected();
        SeekBar seekBar = activity.findViewById(R.id.volumeSeekBar);
        SeekBar.OnSeekBarChangeListener finger = shadowOf(seekBar).getOnSeekBarChangeListener();
        finger.onStartTrackingTouch(seekBar);
        seekBar.setProgress(45);
        finger.onProgressChanged(seekBar, 45, true);
        assertTrue(Station.runUntil(TICK, () -> player.getVolume() == 0.45f));
        assertEquals("45", text(R.id.volumeValue));

        // Volume changed from outside during the drag: the label follows to 70 but the held bar
        // stays at 45.
        player.setVolume(0.7f);
        assertTrue(Station.runUntil(TICK, () -> text(R.id.volumeValue).equals("70")));
        assertEquals(45, seekBar.getProgress());
        // After the finger lifts, an outside change moves the bar: 0.2 gives progress 20.
        finger.onStopTrackingTouch(seekBar);
        player.setVolume(0.2f);
        assertTrue(Station.runUntil(TICK, () -> seekBar.getProgress() == 20));

        // A programmatic setProgress reports fromUser false, so the volume must stay 0.2.
        seekBar.setProgress(90);
        Station.runSteps(2);
        assertEquals(0.2f, player.getVolume(), 0f);
    }

    @Test
    public void scopeDrawsTheStreamScaledByTheVolumeWhilePlaying() throws Exception {
        player.setVolume(0.5f);
        launchConnected();
        assertNull(scopeSamples());
        playUntilLive();
        assertTrue(Station.runUntil(TICK, () -> scopeSamples() != null && scopeSamples().length > 0));
        float[] samples = scopeSamples();
        assertTrue(samples.length <= 512);
        // Each sample is the stream's ±0.5 times the 0.5 volume, 0.25 in magnitude, with at most
        // 512 in a batch.
        for (float sample : samples) assertEquals(0.25f, Math.abs(sample), 0f);

        tap(R.id.playPauseButton);
        assertTrue(Station.runUntil(TICK, () -> text(R.id.scopeDb).equals(activity.getString(R.string.audio_scope_idle))));
        HfmScopeView scope = activity.findViewById(R.id.scopeView);
        // Once idle, the scope is expected to ignore new samples and keep none.
        scope.setSamples(new float[] {0.5f});
        assertNull(scopeSamples());
    }

    @Test
    public void audioProcessorHandsOnAtMost512SamplesAndPassesTheAudioThrough() throws Exception {
        List<float[]> handed = new ArrayList<>();
        HfmAudioProcessor processor = new HfmAudioProcessor(handed::add);
        processor.configure(new AudioProcessor.AudioFormat(8000, 1, C.ENCODING_PCM_16BIT));
        ByteBuffer input = ByteBuffer.allocateDirect(2048).order(ByteOrder.LITTLE_ENDIAN);
        // 1024 samples: the first is -32768 and the rest equal their index, so sample 0 maps to -1
        // and sample 511 to 511/32768.
        for (int i = 0; i < 1024; i++) input.putShort((short) (i == 0 ? -32768 : i));
        input.flip();
        ByteBuffer expected = input.duplicate();

        processor.queueInput(input);
        assertFalse(input.hasRemaining());
        assertEquals(expected, processor.getOutput());
        // 1024 samples go in, yet a single batch of 512 is handed on; the output still holds all
        // the input bytes.
        assertEquals(1, handed.size());
        assertEquals(512, handed.get(0).length);
        assertEquals(-1f, handed.get(0)[0], 0f);
        assertEquals(511 / 32768f, handed.get(0)[511], 0f);

        processor.queueInput(ByteBuffer.allocateDirect(0));
        assertEquals(1, handed.size());
        processor.queueEndOfStream();
        processor.getOutput();
        assertTrue(processor.isEnded());
    }

    @Test
    public void serviceServesAControllerPausesWhenTheTaskGoesAndReleasesOnDestroy() throws Exception {
        launchConnected();
        player.play();
        assertTrue(Station.runUntil(TICK, player::getPlayWhenReady));
        // Removing the task is expected to pause at once, without running the looper.
        service.get().onTaskRemoved(null);
        assertFalse(player.getPlayWhenReady());

        service.destroy();
        service = null;
        // Destroying the service releases the player, which goes idle, and clears the static
        // scopeListener.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        Field listener = PlayerService.class.getDeclaredField("scopeListener");
        listener.setAccessible(true);
        assertNull(listener.get(null));
    }
}
