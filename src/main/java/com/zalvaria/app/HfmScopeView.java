/*
 * Draws an oscilloscope: a faint grid, a center line, and, when active with samples, a polyline of
 * the samples scaled by a gain and clamped. The path is stroked twice, first wide and translucent,
 * then thin on top. setSamples is ignored while inactive, and setActive(false) drops the samples
 * so a flat line is drawn; both setters call invalidate to schedule onDraw.
 */
package com.zalvaria.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class HfmScopeView extends View {

    /**
     * Samples beyond about ±0.87 reach ±1 after this gain and are clamped to the edge.
     */
    private static final float VISUAL_GAIN = 1.15f;
    /**
     * With height 200 the amplitude is 92, so a sample of 1 lands at y = 100 - 92 = 8.
     */
    private static final float VERTICAL_RANGE = 0.46f;

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint waveformPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private float[] samples;
    private boolean active;

    public HfmScopeView(Context context) {
        super(context);
        init();
    }

    public HfmScopeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HfmScopeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Without this, a plain View may skip onDraw.
        setWillNotDraw(false);
        int cyan = ContextCompat.getColor(getContext(), R.color.hfm_cyan);
        gridPaint.setColor(0x18FFFFFF);
        gridPaint.setStrokeWidth(dp(1));

        centerPaint.setColor(0x22FFFFFF);
        centerPaint.setStrokeWidth(dp(1));

        glowPaint.setColor(cyan);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth(dp(5));
        // setColor also sets alpha, so this must follow it; 55 of 255 keeps the glow faint.
        glowPaint.setAlpha(55);

        waveformPaint.setColor(cyan);
        waveformPaint.setStyle(Paint.Style.STROKE);
        waveformPaint.setStrokeWidth(dp(1.8f));
        waveformPaint.setStrokeCap(Paint.Cap.ROUND);
        waveformPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setSamples(float[] buffer) {
        // Samples arriving while inactive are dropped so the flat line stays.
        if (!active) return;
        // The array is kept by reference and read on the next draw.
        samples = buffer;
        invalidate();
    }

    public void setActive(boolean isActive) {
        active = isActive;
        if (!active) samples = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;

        drawGrid(canvas, width, height);

        float center = height / 2f;
        canvas.drawLine(0, center, width, center, centerPaint);

        path.reset();
        if (!active || samples == null || samples.length == 0) {
            canvas.drawLine(0, center, width, center, waveformPaint);
            return;
        }

        // With width 512 and 512 samples the step is 1, and the last point sits at x = 511.
        float step = width / samples.length;
        float amplitude = height * VERTICAL_RANGE;
        for (int i = 0; i < samples.length; i++) {
            float x = i * step;
            // A sample of 0.9 becomes 1.035 and is clamped to 1.
            float clamped = Math.max(-1f, Math.min(1f, samples[i] * VISUAL_GAIN));
            float y = center - clamped * amplitude;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }

        canvas.drawPath(path, glowPaint);
        canvas.drawPath(path, waveformPaint);
    }

    private void drawGrid(Canvas canvas, float width, float height) {
        // Grid spacing is 22 by 20 raw pixels, not scaled by density.
        for (float x = 22f; x < width; x += 22f) {
            canvas.drawLine(x, 0, x, height, gridPaint);
        }
        for (float y = 20f; y < height; y += 20f) {
            canvas.drawLine(0, y, width, y, gridPaint);
        }
    }

    private int dp(float value) {
        // The result is rounded to whole pixels: 1.8 at density 2 gives 3.6, stored as 4.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
