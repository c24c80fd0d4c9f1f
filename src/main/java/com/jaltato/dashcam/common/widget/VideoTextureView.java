/*
 * Displays video in a TextureView with pinch zoom (1x to 2x), one-finger panning, double-tap
 * reset, and single taps forwarded to an optional listener. calcScaleRatio compares the view's
 * height/width ratio with the content ratio to choose which axis fills the view and how much to
 * shrink the other. setViewMatrix combines that correction with the zoom, clamps the pan so scaled
 * content stays centered or covers the view, and applies the resulting transform. Size changes,
 * ratio changes and each gesture step all rebuild the matrix.
 */
package com.jaltato.dashcam.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

public class VideoTextureView extends TextureView {
    private enum BaseAxis {
        X, Y
    };

    /**
     * Height-to-width ratio of the content, compared with the view's own ratio in calcScaleRatio.
     */
    private float mScreenRatio = 0.75f;
    /**
     * User zoom. The scale listener keeps it between 1 and 2, and a double tap resets it to 1.
     */
    private float mCurrScale = 1f;


    private Point mDownPoint = new Point(0, 0);
    /**
     * Pan offsets in pixels. setViewMatrix overwrites them to center short content or to stop
     * content edges from entering the view.
     */
    private float mCurrTransX = 0;
    private float mCurrTransY = 0;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    /**
     * The axis that keeps the full view size at zoom 1; the other axis is multiplied by
     * mScaleRatio.
     */
    private BaseAxis mBaseAxis = BaseAxis.X;
    private float mScaleRatio = 1f;
    private GestureDetector.SimpleOnGestureListener mTapListener = null;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();

            mCurrScale = Math.max(1, Math.min(2.0f, mCurrScale * factor));

            setViewMatrix();

            return true;
        }
    };
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // distanceX and distanceY are the previous position minus the new one, so subtracting
            // them moves the content with the finger.
            mCurrTransX -= distanceX;
            mCurrTransY -= distanceY;

            setViewMatrix();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mTapListener != null) {
                return mTapListener.onSingleTapConfirmed(e);
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mCurrScale = 1;
            setViewMatrix();
            return true;
        }
    };

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
        mGestureDetector = new GestureDetector(context, mGestureListener);

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One-finger events drive panning and taps, and two-finger events drive pinch zoom; events
        // with more pointers go to neither detector.
        if (event.getPointerCount() == 1) {
            mGestureDetector.onTouchEvent(event);

        } else if (event.getPointerCount() == 2) {
            mScaleGestureDetector.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownPoint.set((int) event.getX(), (int) event.getY());
            // Returning true for ACTION_DOWN makes the view receive the rest of the gesture; all
            // other events return false.
            return true;
        }
        return false;
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener l) {
        mTapListener = l;
    }

    public void setScreenRatio(float ratio) {
        mScreenRatio = ratio;
        calcScaleRatio();
        setViewMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSurfaceWidth = w;
        mSurfaceHeight = h;

        calcScaleRatio();
        setViewMatrix();
    }

    private void calcScaleRatio() {
        // Example: a 1080x1920 view gives 1.78 > 0.75, so X is the base and mScaleRatio = 1080 *
        // 0.75 / 1920 = 0.42 (810 px of height). A 1920x1080 view gives 0.5625, so Y is the base
        // and mScaleRatio = (1080 / 0.75) / 1920 = 0.75 (1440 px of width).
        float surfaceRatio = (float) mSurfaceHeight / (float) mSurfaceWidth;
        if (surfaceRatio > mScreenRatio) {
            // width is master
            mBaseAxis = BaseAxis.X;
            mScaleRatio = ((float) mSurfaceWidth * mScreenRatio) / (float) mSurfaceHeight;
        } else {
            // height is master
            mBaseAxis = BaseAxis.Y;
            mScaleRatio = ((float) mSurfaceHeight / mScreenRatio) / (float) mSurfaceWidth;
        }
    }

    private void setViewMatrix() {
        float scaleX;
        float scaleY;

        if (mBaseAxis == BaseAxis.X) {
            scaleX = mCurrScale;
            scaleY = mCurrScale * mScaleRatio;

        } else if (mBaseAxis == BaseAxis.Y) {
            scaleX = mCurrScale * mScaleRatio;
            scaleY = mCurrScale;
        } else {
            return;
        }

        // center viewer position
        int cx = mSurfaceWidth / 2;
        int cy = mSurfaceHeight / 2;

        // get big viewer size
        int sizeX = (int) ((float) mSurfaceWidth * scaleX);
        int sizeY = (int) ((float) mSurfaceHeight * scaleY);

        // cy ratio
        float centerRatio = (float) cy / (float) mSurfaceHeight;
        int py = (int) ((float) sizeY * centerRatio);
        int ny = sizeY - py;
        // Content shorter than the view is pinned to the center: ny - py is zero or a one-pixel
        // rounding difference, and any vertical pan is discarded.
        if (sizeY < mSurfaceHeight) {

            mCurrTransY = (ny - py);

        } else {
            // Otherwise the pan is clamped so that no content edge moves inside the view. For
            // example, a height of 1000 at scale 2 gives py = ny = 1000 and vy = vny = 500, so the
            // vertical pan is limited to -500..500.
            int vy = (int) ((float) mSurfaceHeight * centerRatio);
            int vny = mSurfaceHeight - vy;

            if (vy > (py - mCurrTransY)) {
                mCurrTransY = py - vy;
            } else if (vny > (mCurrTransY + ny)) {
                mCurrTransY = vny - ny;
            }
        }


        centerRatio = (float) cx / (float) mSurfaceWidth;
        int px = (int) ((float) sizeX * centerRatio);
        int nx = sizeX - px;
        if (sizeX < mSurfaceWidth) {
            mCurrTransX = (nx - px);

        } else {

            int vx = (int) ((float) mSurfaceWidth * centerRatio);
            int vnx = mSurfaceWidth - vx;

            if (vx > (px - mCurrTransX)) {
                mCurrTransX = px - vx;
            } else if (vnx > (mCurrTransX + nx)) {
                mCurrTransX = vnx - nx;
            }
        }

        // The matrix scales around the view center first, then applies the clamped pan in screen
        // pixels.
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, cx, cy);
        matrix.postTranslate(mCurrTransX, mCurrTransY);
        setTransform(matrix);
    }
}
