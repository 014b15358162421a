// Stand-in for com.github.anastr.speedviewlib.ImageSpeedometer (speedviewlib is not served): a gauge that draws its range and a coloured needle that moves to the speed set.
package com.github.anastr.speedviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Locale;

public class ImageSpeedometer extends View {
    private static final float START_DEGREE = 135f;
    private static final float SWEEP_DEGREE = 270f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mMinSpeed = 0f;
    private float mMaxSpeed = 100f;
    private float mSpeed = 0f;
    private float mCurrentSpeed = 0f;
    private int mIndicatorColor = 0xff2196F3;
    private ValueAnimator mAnimator;

    public ImageSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getMinSpeed() {
        return mMinSpeed;
    }

    public void setMinSpeed(float minSpeed) {
        setMinMaxSpeed(minSpeed, mMaxSpeed);
    }

    public float getMaxSpeed() {
        return mMaxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        setMinMaxSpeed(mMinSpeed, maxSpeed);
    }

    private void setMinMaxSpeed(float minSpeed, float maxSpeed) {
        if (minSpeed >= maxSpeed) {
            throw new IllegalArgumentException("minSpeed must be smaller than maxSpeed !!");
        }
        mMinSpeed = minSpeed;
        mMaxSpeed = maxSpeed;
        setSpeedAt(mSpeed);
    }

    public void setIndicatorColor(int indicatorColor) {
        mIndicatorColor = indicatorColor;
        invalidate();
    }

    public void setSpeedAt(float speed) {
        cancelAnimator();
        mSpeed = clamp(speed);
        mCurrentSpeed = mSpeed;
        invalidate();
    }

    /**
     * The needle stops exactly at the speed. The library by default also trembles it around that
     * value afterwards, which this stub never does.
     */
    public void speedTo(float speed, long moveDuration) {
        speed = clamp(speed);
        if (speed == mSpeed) {
            return;
        }
        mSpeed = speed;
        cancelAnimator();
        mAnimator = ValueAnimator.ofFloat(mCurrentSpeed, speed);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(moveDuration);
        mAnimator.addUpdateListener(animation -> {
            mCurrentSpeed = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    private float clamp(float speed) {
        return Math.max(mMinSpeed, Math.min(mMaxSpeed, speed));
    }

    private void cancelAnimator() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 20f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mOval.set(cx - size / 2f + stroke, cy - size / 2f + stroke, cx + size / 2f - stroke, cy + size / 2f - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, START_DEGREE, SWEEP_DEGREE, false, mPaint);
        double angle = Math.toRadians(START_DEGREE + SWEEP_DEGREE * (mCurrentSpeed - mMinSpeed) / (mMaxSpeed - mMinSpeed));
        float length = mOval.width() / 2f - stroke;
        mPaint.setColor(mIndicatorColor);
        canvas.drawLine(cx, cy, cx + (float) (length * Math.cos(angle)), cy + (float) (length * Math.sin(angle)), mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(size / 8f);
        canvas.drawText(String.format(Locale.getDefault(), "%.1f", mCurrentSpeed), cx, cy + size / 3f, mPaint);
    }
}
