/*
 * Paints externally supplied frames onto a SurfaceView. Each frame goes through Draw(Bitmap,
 * long), which drops frames older than the last accepted index or arriving while a draw is in
 * progress. An accepted frame is copied into a private back bitmap, optionally saved as a PNG, and
 * painted scaled to fit the view and centred or panned. An optional overlay bitmap is drawn on top
 * with a matrix that shares the frame's translation. Scroll gestures move the picture within
 * limits enforced in setAdjustedMatrix, single taps go to an IGestureListener, and screenShot arms
 * a one-shot save of the next drawn frame.
 */
package com.jaltato.dashcam.common.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;

public class DrawSurfaceView extends SurfaceView implements SurfaceHolder.Callback,
															View.OnFocusChangeListener {

	private static final boolean SMALLERSCREEN	= false;
	private static final boolean GOCENTER				= true;
	
	private boolean mbUseZoomFeature			= true;

	private Bitmap mBackBitmap					= null;
	private Bitmap mOverlayBitmap				= null;
	private Matrix mAdjustMatrix				= null;
	private Matrix mZoomMatrix					= null;
	/**
	 * Fit-to-view scale, computed on the first paint from the view and bitmap sizes; -1 means not
	 * yet computed, and once set it is not recomputed.
	 */
	private float mFullRatio					= -1;
	private float mScaleFactor					= 1.f;
	private float mSavedScaleFactor				= 1.f;
	/**
	 * Accumulated pan offsets in screen pixels. onScroll changes them, and every paint clamps or
	 * recentres them.
	 */
	private float mMoveDx						= 0;
	private float mMoveDy						= 0;
	
	/**
	 * Set while a frame is being painted so overlapping Draw calls return at once instead of
	 * waiting.
	 */
	private boolean bSkipDraw					= false;
	/**
	 * Index of the last accepted frame; lower indices are dropped until resetImageIndex sets it
	 * back to 0.
	 */
	private	long curImageIndex					= 0;
	
	private int maxWidth = 0;
	private int maxHeight = 0;
	
	private boolean mbSurfaceInit				= false;
	private static final float MAX_ZOOM_RATIO	= 2.f;
	
	private String capturePath;
	private boolean isScreenShot;
	
	private GestureDetector mGestureDetector;
	private IGestureListener mOnGesture			= null;
	private ICapturedListener captureListener;
	
	public interface ICapturedListener {
		public void onCaptureCompleted(String filePath);
	}
	
	public interface IGestureListener {
		public void onSingleTap();
	}
	
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mOnGesture != null) {
				mOnGesture.onSingleTap();
			}
			// The return value has no effect, because onTouchEvent ignores what the detector
			// returns.
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (MAX_ZOOM_RATIO > 1) {
				// Enable Zoom function
				mSavedScaleFactor = mScaleFactor = 1.f;
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is the previous position minus the new one, so subtracting it makes the
			// picture follow the finger: a 10 pixel drag to the right gives -10 and raises mMoveDx
			// by 10.
			mMoveDx -= distanceX;
			mMoveDy -= distanceY;
			return true;
		}
	};
	
	private SurfaceHolder	mSurfaceHolder;
	
	
	public DrawSurfaceView( Context context, AttributeSet attrs ) {
		super(context, attrs);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback( this );
		
		mAdjustMatrix = new Matrix();
		mZoomMatrix = new Matrix();
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnFocusChangeListener(this);
		
		mGestureDetector = new GestureDetector(mGestureListener);
	}
	
	public void setICapturedListener(ICapturedListener listener) {
		captureListener = listener;
	}
	
	public void setOnGestureListener(IGestureListener listener) {
		mOnGesture = listener;
	}
	
	public void setUseZoomFeature(boolean use) {
		mbUseZoomFeature = use;
		if (mbUseZoomFeature == false) {
			// Turning zoom off drops any scale back to 1.
			mSavedScaleFactor = mScaleFactor = 1.f;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A view-sized blank bitmap gives the first paint something to scale;
		// changeSharingBackBitmap replaces it on the first non-null frame.
		if (mBackBitmap == null) {
			mBackBitmap = Bitmap.createBitmap(
					getWidth(),
					getHeight(),
					SMALLERSCREEN ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		}
		mbSurfaceInit = true;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	public boolean isSurfaceInit() {
		return mbSurfaceInit;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int sizeW, sizeH;
    	sizeW = MeasureSpec.getSize(widthMeasureSpec);
    	sizeH = MeasureSpec.getSize(heightMeasureSpec);
    	
    	// A positive limit only narrows the offered size and keeps the mode, so EXACTLY 1080 with
    	// maxWidth 720 becomes EXACTLY 720.
    	if ( (maxWidth > 0 ) && ( maxWidth < sizeW ) ) {
    		widthMeasureSpec  = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
    	}
    	if ( (maxHeight > 0 ) && ( maxHeight < sizeH ) ) {
    		heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
    	}
	    	
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    public Rect getBitmapSize() {
    	Rect size = null;
    	
    	if (mBackBitmap != null) {
    		size =  new Rect(0, 0, mBackBitmap.getWidth(), mBackBitmap.getHeight());
    	}

    	return size;
    }
    
    /**
     * Size of the frame at the fit-to-view scale, ignoring zoom and pan.
     */
    public RectF getFullBitmapSize() {
    	RectF size = null;
    	
    	if (mBackBitmap != null) {
    		size = new RectF(0, 0, mBackBitmap.getWidth() * mFullRatio, mBackBitmap.getHeight() * mFullRatio);
    	}
    	
    	return size;
    }
      
    public void setMaxWidth(int value) {
    	maxWidth = value;
    }
    
    public void setMaxHeight(int value) {
    	maxHeight = value;
    }
    
    public void setOverlayBitmap(Bitmap bitmap) {
    	mOverlayBitmap = bitmap;
    }
    
	protected void Draw( Canvas canvas ) {
		if(SMALLERSCREEN == false) {
			canvas.drawColor(Color.BLACK);
		}
		
		// The matrices are rebuilt on every paint because scrolling may have changed the pan since
		// the last frame.
		setAdjustedMatrix();
		
		synchronized( mAdjustMatrix ) {
			canvas.drawBitmap(mBackBitmap, mAdjustMatrix, null);
			
			if (mOverlayBitmap != null) {
				// The overlay uses the zoom matrix, so it follows the pan but is scaled only by
				// mScaleFactor, not by the fit ratio.
				canvas.drawBitmap(mOverlayBitmap, mZoomMatrix, null);
			}
		}
	}
	
	public void Draw(Bitmap backBitmap, long currentDrawIndex) {
		if( bSkipDraw == true )
			return;
		
		// An equal index passes, so the same frame can be painted again.
		if( curImageIndex > currentDrawIndex )
			return;
		
		bSkipDraw = true;
		
		curImageIndex = currentDrawIndex;
		
		Canvas canvas = null;
		// Any exception here, including one from a null canvas, is swallowed and the frame is
		// skipped.
		try {
			canvas = mSurfaceHolder.lockCanvas();
			synchronized( mSurfaceHolder ) {
				changeSharingBackBitmap(backBitmap);
				if (isScreenShot) {
					// The capture writes the caller's bitmap during this call, before the canvas
					// is posted.
					capture(backBitmap, capturePath);
				}
				Draw( canvas );
			}
		}
		catch( Exception ex ) {
			// nop;
		} finally {
			if( canvas != null )  {
				mSurfaceHolder.unlockCanvasAndPost( canvas );
			}
			// Clearing the flag in finally means a failed frame does not make the view refuse all
			// later frames.
			bSkipDraw = false;
		}
	}
	
	private void setAdjustedMatrix() {
		if(mBackBitmap == null) {
			return;
		}
		
		final float realScreenWidth = getWidth();
		final float realScreenHeight = getHeight();
		final float bitmapWidth = (float)mBackBitmap.getWidth();
		final float bitmapHeight = (float)mBackBitmap.getHeight();
		// 전체 스크린에 가득차도록 하기
		if(mFullRatio <= 0) {
			// Example: a 1920x1080 view and a 1280x960 frame give min(1.5, 1.125) = 1.125, so the
			// height fills the view and the width leaves side bars.
			mFullRatio = Math.min(realScreenWidth / bitmapWidth, realScreenHeight / bitmapHeight);
		}
		float ratio = mFullRatio * mScaleFactor;
		float realBitmapWidth = 0;
		float realBitmapHeight = 0;
		
		mAdjustMatrix.setScale(ratio, ratio, 0, 0);
		
		// 이동 범위 제한
		realBitmapWidth = bitmapWidth * ratio;
		realBitmapHeight = bitmapHeight * ratio;
		final float minLeftMove = realScreenWidth - realBitmapWidth;
		final float rightMove = mMoveDx + realBitmapWidth;
		// A positive offset is pulled back toward 0: with a 1000 px view, a 1500 px picture and
		// mMoveDx 100, the overflow is 600 and the offset becomes 100 - min(600, 100) = 0. A
		// negative offset that exposes a gap at the right is raised: with mMoveDx -700 the right
		// edge is at 800, so the offset becomes -700 + min(700, 200) = -500.
		if(mMoveDx > 0 && rightMove > realScreenWidth) { // right
			mMoveDx -= Math.min(rightMove - realScreenWidth, mMoveDx);
		} else if(mMoveDx < 0 && rightMove < realScreenWidth) { // left
			mMoveDx += Math.min(Math.abs(mMoveDx), realScreenWidth - rightMove);
		}
		// The same clamp is applied vertically.
		if(mMoveDy > 0 && (mMoveDy + realBitmapHeight) > realScreenHeight) { // top
			mMoveDy -= Math.min((mMoveDy + realBitmapHeight) - realScreenHeight, mMoveDy);
		} else if(mMoveDy < 0 && (mMoveDy + realBitmapHeight) < realScreenHeight) { // bottom
			mMoveDy += Math.min(Math.abs(mMoveDy), realScreenHeight - (mMoveDy + realBitmapHeight));
		}
		// A picture narrower than the view ignores the pan and is centred: a 1000 px view with an
		// 800 px picture gives mMoveDx 100.
		if(realBitmapWidth < realScreenWidth) {
			mMoveDx = minLeftMove / 2;
		}
		if(realBitmapHeight < realScreenHeight) {
			mMoveDy = (realScreenHeight - realBitmapHeight) / 2;
		}
		mAdjustMatrix.postTranslate(mMoveDx, mMoveDy);
		
		float [] m = new float[9];
        mAdjustMatrix.getValues(m);
        // The zoom matrix keeps the adjusted translation but replaces the scale with mScaleFactor
        // alone.
        m[Matrix.MSCALE_X] = mScaleFactor;
        m[Matrix.MSCALE_Y] = mScaleFactor;
        mZoomMatrix.setValues(m);
	}

	private void capture(Bitmap bitmap, String filePath) {
		// A null or empty path writes nothing.
		if (TextUtils.isEmpty(filePath)) {
			return;
		}

		try {
			FileOutputStream out = new FileOutputStream(filePath);
			try {
				// PNG is lossless, so the quality argument does not change the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
			
			// Only paths containing "Pictures" are sent to the media scanner and reported to
			// captureListener; other paths are written without notice.
			if (filePath.contains("Pictures")) {
				Uri uri = Uri.parse("file://" + filePath);
				Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				in.setData(uri);
				getContext().sendBroadcast(in);
				if (captureListener != null) {
					captureListener.onCaptureCompleted(filePath);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Capture is disarmed after one attempt, whether it succeeds or fails.
			isScreenShot = false;
			capturePath = null;
		}
	}

	/**
	 * Only arms the capture; the file is written on the thread that makes the next accepted Draw
	 * call.
	 */
	public void screenShot(String filePath) {
		isScreenShot = true;
		this.capturePath = filePath;
	}
	
	// public override method 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// Returning true keeps the rest of each gesture coming to the detector.
		return true;
	}
	
	/**
	 * Lets a restarted frame stream begin again from low indices.
	 */
	public void resetImageIndex() {
		curImageIndex = 0;
	}
	
	public void changeSharingBackBitmap(Bitmap sharingBackBitmap) {	
		// A null frame keeps the previous bitmap. The old copy is recycled before it is replaced, and
		// the new one is always a copy, never the caller's bitmap.
		if ( sharingBackBitmap != null ) {	
			if ( mBackBitmap != null ) {			
				mBackBitmap.recycle();
				mBackBitmap = null;				
			}
			mBackBitmap = sharingBackBitmap.copy(sharingBackBitmap.getConfig(), false);			
		}		
	}
}
