/*
 * Taps audio passing through a Media3 audio pipeline without changing it. Each queued buffer is
 * copied into a new direct buffer for output, and its leading samples are read as 16-bit
 * little-endian values, scaled to floats and handed to the listener. configure accepts the input
 * format as the output format and marks the processor active. getOutput hands out the pending
 * buffer once; isEnded uses that with the end-of-stream flag, and flush and reset clear both.
 */
package com.zalvaria.app;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HfmAudioProcessor implements AudioProcessor {

    public interface Listener {
        void onSamples(float[] samples);
    }

    private final Listener listener;
    private boolean active;
    private boolean ended;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;

    public HfmAudioProcessor(Listener listener) {
        this.listener = listener;
    }

    @Override
    public AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        active = true;
        return inputAudioFormat;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    // Hands up to 512 16-bit PCM samples to the listener and passes the audio through unchanged.
    // The pipeline also queues empty buffers; they hand on nothing, so the scope keeps its last
    // samples.
    @Override
    public void queueInput(ByteBuffer input) {
        ByteBuffer copy = ByteBuffer.allocateDirect(input.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        // A duplicate is read so the input's own position stays put and the copy below still
        // receives every byte.
        ByteBuffer inputCopy = input.duplicate().order(ByteOrder.LITTLE_ENDIAN);

        // Division by 32768 maps -32768..32767 into [-1, 1). A 4096-byte buffer holds 2048 shorts,
        // capped to 512.
        int frames = Math.min(inputCopy.remaining() / 2, 512);
        float[] samples = new float[frames];
        for (int i = 0; i < frames; i++) {
            samples[i] = inputCopy.getShort() / 32768f;
        }
        if (listener != null && frames > 0) listener.onSamples(samples);

        // The flip makes the copy readable from position zero.
        copy.put(input);
        ((Buffer) copy).flip();
        // Output not yet fetched by getOutput is overwritten here.
        outputBuffer = copy;
        ((Buffer) input).position(input.limit());
    }

    @Override
    public ByteBuffer getOutput() {
        ByteBuffer output = outputBuffer;
        // Each buffer is returned once; a second call yields EMPTY_BUFFER.
        outputBuffer = EMPTY_BUFFER;
        return output;
    }

    @Override
    public void queueEndOfStream() {
        ended = true;
    }

    @Override
    public boolean isEnded() {
        // Ending needs both the end-of-stream signal and the last output drained.
        return ended && outputBuffer == EMPTY_BUFFER;
    }

    @Override
    public void flush() {
        ended = false;
        outputBuffer = EMPTY_BUFFER;
    }

    @Override
    public void reset() {
        active = false;
        ended = false;
        outputBuffer = EMPTY_BUFFER;
    }
}
