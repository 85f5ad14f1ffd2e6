package ru.selnetec.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speedometer: a 238° scale starting at 151° (canvas degrees, clockwise from 3 o'clock), a needle
 * at the rotate degree, the current speed with its units, and a test-progress bar below.
 */
public class GaugeView extends View {
    private static final float SCALE_START = 151f;
    private static final float SCALE_SWEEP = 238f;

    private final Paint mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    private float mRotateDegree = SCALE_START;
    private long mSpeed;
    private int mProgress;
    private String mUnits = "";

    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setColor(Color.LTGRAY);
        mValuePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setColor(Color.rgb(227, 6, 19));
        mNeedlePaint.setColor(Color.DKGRAY);
        mNeedlePaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setRotateDegree(float degree) {
        mRotateDegree = degree;
        invalidate();
    }

    public float getRotateDegree() {
        return mRotateDegree;
    }

    public void setUnits(String units) {
        mUnits = units != null ? units : "";
        invalidate();
    }

    /** Needle angle, speed in bits per second, test progress in percent. */
    public void setParams(float degree, long speed, int progress) {
        mRotateDegree = degree;
        mSpeed = speed;
        mProgress = progress;
        invalidate();
    }

    /** Last speed in Mbit/s. */
    public float getSpeed() {
        return (float) mSpeed / 1024 / 1024;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        if (radius <= 0) return;
        float stroke = radius / 10f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float r = radius - stroke;

        mScalePaint.setStrokeWidth(stroke);
        mValuePaint.setStrokeWidth(stroke);
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(mOval, SCALE_START, SCALE_SWEEP, false, mScalePaint);
        float sweep = Math.max(0f, Math.min(SCALE_SWEEP, mRotateDegree - SCALE_START));
        canvas.drawArc(mOval, SCALE_START, sweep, false, mValuePaint);

        double angle = Math.toRadians(mRotateDegree);
        mNeedlePaint.setStrokeWidth(stroke / 2f);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * r * 0.8f,
                cy + (float) Math.sin(angle) * r * 0.8f, mNeedlePaint);
        canvas.drawCircle(cx, cy, stroke / 2f, mNeedlePaint);

        mTextPaint.setTextSize(radius / 4f);
        canvas.drawText(String.format("%.1f", getSpeed()), cx, cy + radius * 0.55f, mTextPaint);
        mTextPaint.setTextSize(radius / 8f);
        canvas.drawText(mUnits, cx, cy + radius * 0.75f, mTextPaint);

        float progress = Math.max(0, Math.min(100, mProgress)) / 100f;
        mValuePaint.setStrokeWidth(stroke / 3f);
        canvas.drawLine(cx - r / 2f, cy + radius * 0.9f, cx - r / 2f + r * progress, cy + radius * 0.9f, mValuePaint);
    }
}
