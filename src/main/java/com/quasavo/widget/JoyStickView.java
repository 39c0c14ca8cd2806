package com.quasavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quasavo.pocketdrone.R;

/**
 * Touch events update stickX/stickY on the UI thread. A separate thread started in surfaceCreated
 * reads them and redraws every 50 ms.
 */
public class JoyStickView extends SurfaceView implements
SurfaceHolder.Callback, Runnable {

	private static String TAG = "JoyStickView";
	// center and radius of the circle area //
	private int centerX = 100;
	private int centerY = 100;
	private int radius = 50;

	// center and radius of the stick move handler //
	private float stickX = 100;
	private float stickY = 100;
	private float handleRadius = 20;
	private float sizeRatio = 0.8f;

	private int initialPosition = 0;
	// when false, the handler returns to its rest position on that axis
	// after being released.
	private boolean returnX = false;
	private boolean returnY = false;
	// LockX keeps the handler at its rest X position;
	// LockY keeps the handler at its rest Y position.
	private boolean lockY = false;
	private boolean lockX = false;

	// surface resources //
	private SurfaceHolder holder;
	private Drawable handleDrawable;
	private Bitmap backgroundBitmap;

	private Bitmap handleBitmap;
	private Canvas handleCanvas;
	private Paint paint;

	private Thread drawThread;
	private volatile boolean running;

	// vibration on touch //
	private Vibrator vibrator;
	private long[] vibratePattern = new long[] { 100, 10, 100, 80 };

	// init stick rest position when not pressed
	private int restX;
	private int restY;

	// if stick is allowed to move to the place wherever pressed //
	private boolean movable = false;
	// if pressing move out of surface circle region //
	private boolean outOfRange = false;
	// activated only after ACTION_DOWN, set to false after ACTION_UP //
	private boolean pressed = false;

	// actual Canvas 's width of height //
	private int surfaceWidth;
	private int surfaceHeight;

	public interface StickListener {
		/**
		 * call when touch down
		 */
		public void onStickPressed();

		/**
		 * call when stick is released
		 */
		public void onStickReleased();
	}

	public StickListener listener;

	// the upper left box region for background & handle //
	int boxTop;
	int boxLeft;

	public JoyStickView(Context context) {
		super(context);
		initView(context);
	}

	public JoyStickView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public JoyStickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}

	/**
	 * Calculate the angle
	 * 
	 * @param touchedX
	 * @param touchedY
	 * @return
	 */
	private double calculateAngle(float centerX, float centerY, float touchedX,
			float touchedY) {
		// acos only yields [0, π]; the sign comes from comparing Y values, in screen coordinates.
		// Example: center (100,100), touch (100,150) gives rad π/2, and placeStick puts the stick
		// below the center. Touch (100,50) gives -π/2.
		float dx = (touchedX - centerX);
		// flipped it
		float dy = (centerY - touchedY);
		// Callers only pass points at least radius away, so hyp is non-zero whenever radius > 0.
		float hyp = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
		float cos = dx / hyp;

		float rad = (float) Math.acos(cos);
		if (touchedY < centerY) {
			rad *= -1;
		}
		return rad;
	}

	/**
	 * Place Stick to the position on the arc with the radius
	 * 
	 * @param centerX: x of center
	 * @param centerY: y of center
	 * @param radius: of arc
	 * @param rad: radian
	 */
	private void placeStick(float centerX, float centerY, float radius,
			double rad) {

		// new stick position //
		if (lockY) {
			stickY = restY;
		} else {
			stickY = centerY + (float) (radius * Math.sin(rad));
		}

		if (lockX) {
			stickX = restX;
		} else {
			stickX = centerX + (float) (radius * Math.cos(rad));
		}
	}

	/**
	 * Initialize JoyStick View params
	 *
	 * @param context
	 */
	private void initView(Context context){
		setKeepScreenOn(true);

		// SurfaceView basic operation //
		holder = getHolder();
		holder.addCallback(this);
		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);

		// The layout editor preview runs without z-ordering on top.
		if (!isInEditMode()) {
			setZOrderOnTop(true);
		}

		// A transparent surface lets views below show through the parts of the bitmaps that have
		// alpha.
		holder.setFormat(PixelFormat.TRANSPARENT);

		// default stick resources set
		handleDrawable = getResources().getDrawable(R.drawable.stick_handler);
		backgroundBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.stick_bg);

		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Draw frame of stick view
	 */
	private Canvas lockedCanvas;
	private void drawFrame() {
		try {
			if (holder != null) {
				lockedCanvas = holder.lockCanvas();
				if (lockedCanvas != null) {
					// CLEAR wipes the previous frame. Without it, old handle positions would stay
					// on the transparent surface.
					lockedCanvas.drawColor(Color.TRANSPARENT,
							PorterDuff.Mode.CLEAR);

					// Draw background, and handle. the background region ignore
					// stick handle
					lockedCanvas.drawBitmap(backgroundBitmap, null, new Rect(
							boxLeft, boxTop, boxLeft + radius * 2, boxTop
							+ radius * 2), paint);

					// The bitmap is offset by handleRadius so that (stickX, stickY) is the center
					// of the handle.
					lockedCanvas.drawBitmap(handleBitmap, stickX - handleRadius,
							stickY - handleRadius, paint);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "draw stick Error! " + e.getMessage());
		} finally {
			// Posting runs in finally, so a locked canvas is still released when drawing throws.
			if (lockedCanvas != null) {
				try {
					holder.unlockCanvasAndPost(lockedCanvas);
				} catch (Exception e) {
					Log.e(TAG,
							"unlockCanvasAndPost Error! " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Set stick and handle resources
	 * 
	 * @param backgroundSrc
	 * @param handlerSrc
	 */
	public void setStickResources(int backgroundSrc, int handlerSrc) {

		// set background and handle resource //
		backgroundBitmap = BitmapFactory.decodeResource(getResources(),
				backgroundSrc);
		handleDrawable = getResources().getDrawable(handlerSrc);

		// Rebuilds the handle bitmap from the new drawable. Before the surface has a size this
		// does nothing, and surfaceChanged applies it later.
		setSize(sizeRatio);
	}

	/**
	 * Get Nomalized Offset value, pass in a PointF to Store Offset value,
	 * offset maps to [-1, 1]
	 *
	 * @param offset
	 */
	public void getNormalizedOffset(PointF offset) {
		// Results reach the caller only through a non-null argument.
		if (offset == null)
			offset = new PointF();
		// x grows to the right and y grows upward. Example: radius 50 with the stick 25 px left of
		// center gives x = -0.5.
		offset.x = (stickX - centerX) / (float) radius;
		offset.y = (centerY - stickY) / (float) radius;
	}

	/**
	 * Update Stick Position with a touch event
	 *
	 * @param touchEvent
	 */
	public void updateStickPosition(MotionEvent touchEvent) {
		stickY = lockY ? restY : (int) touchEvent.getY();
		stickX = lockX ? restX : (int) touchEvent.getX();
	}

	/**
	 * Set whether auto return Y to initialized position after stick is released
	 */
	public void setReturnY(boolean isReturn) {
		returnY = isReturn;
	}

	/**
	 * True when the stick is pressed down by finger
	 *
	 * @return
	 */
	public boolean isStickPressed() {
		return pressed;
	}

	/**
	 * Set new stick center
	 * @param event
     */
	public void onMovableDown(MotionEvent event) {
		outOfRange = false;
		// Repeat index -1 plays the pattern once: 100 ms delay, 10 ms on, 100 ms off, 80 ms on.
		vibrator.vibrate(vibratePattern, -1);

		// In movable mode the circle is recentred under the finger, so the touch point becomes the
		// stick center.
		centerX = (int) event.getX();
		centerY = (int) event.getY();

		boxLeft = centerX - radius;
		boxTop = centerY - radius;
		updateStickPosition(event);
	}

	/**
	 * Lock X,
	 * @param enabled
     */
	public void setLockX(boolean enabled){
		lockX = enabled;
	}

	/**
	 * Restore Stick View
	 * @param event
     */
	public void onFixedDown(MotionEvent event) {
		// if touched outside the stick circle //
		if (Math.sqrt(Math.pow(centerX - (int) event.getX(), 2)
				+ Math.pow(centerY - (int) event.getY(), 2)) >= radius) {
			// A press on or outside the circle sets outOfRange, and every MOVE is ignored until
			// UP.
			outOfRange = true;
		} else {
			vibrator.vibrate(vibratePattern, -1);
			outOfRange = false;
			updateStickPosition(event);
		}
	}

	/**
	 * Orient the stick to (x, y), if x, y not valid, place the stick to the
	 * nearest position
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pressed = true;

			if(movable){
				onMovableDown(event);
			}else{
				onFixedDown(event);
			}

			if (listener != null) {
				listener.onStickPressed();
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if(outOfRange){
				return true;
			}

			double rad; // new angle //

			// if pressing out of the bound circle, stick gravitate to nearest
			// point of arc; else,
			if (Math.sqrt(Math.pow(centerX - (int) event.getX(), 2)
					+ Math.pow(centerY - (int) event.getY(), 2)) >= radius) {
				rad = calculateAngle(centerX, centerY, event.getX(),
						event.getY());
				placeStick(centerX, centerY, radius, rad);
			} else {
				// new stick position //
				stickY = lockY ? restY : (int) event.getY();
				stickX = lockX ? restX : (int) event.getX();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			pressed = false;
			outOfRange = false;

			if (!returnX) {
				stickX = restX;
			}

			if(!returnY){
				stickY = restY;
			}

			if(movable){
				// If the surface size is still unknown, the method returns before recentring and
				// before notifying the listener.
				if(surfaceWidth <= 0 || surfaceHeight <= 0){
					return true;
				}

				centerX = (surfaceWidth >> 1);
				centerY = (surfaceHeight >> 1);

				boxLeft = centerX - radius;
				boxTop = centerY - radius;
			}

			if (listener != null) {
				listener.onStickReleased();
			}

		}
		// The event is always consumed so this view keeps receiving MOVE and UP for the gesture.
		return true;
	}

	@Override
	public void run() {
		Log.i(TAG, "drawing thread starts");
		while (running) { // cleared in surfaceDestroyed //
			drawFrame();
			try {
				// Redraws at about 20 frames per second whether or not anything changed.
				Thread.sleep(50);
			} catch (Exception e) {
				// ignored
			}
		}
	}

	/**
	 * Set InitialPosition of the stick if stick center at
	 * 0 for stick center
	 * 1 for stick center bottom
	 * @param initialPosition
	 */
	public void setInitialPosition(int initialPosition){
		// Takes effect on the next setSize. Values other than 0 and 1 leave the rest and stick
		// positions unchanged.
		this.initialPosition = initialPosition;
	}

	/**
	 * Set Stick Listener to get stick events: pressed, released
	 * @param listener
     */
	public void setJoyStickListener(StickListener listener){
		this.listener = listener;
	}

	/**
	 * Allow stick to move
	 *
	 * enabled: True or false
	 */
	public void setMovable(boolean enabled) {
		movable = enabled;

		// Disabling recentres the circle. Enabling leaves it in place until the next press.
		if(!movable){
			setSize(sizeRatio);
		}
	}

	/**
	 * Set size of the stick
	 * @param ratio : radius = ratio * half_frame_width
     */
	public void setSize(float ratio){
		sizeRatio = ratio;

		if(surfaceWidth <= 0 || surfaceHeight <= 0){
			return;
		}

		centerX = (surfaceWidth >> 1);
		centerY = (surfaceHeight >> 1);

		// Only the width sets the size. Example: width 400 and ratio 0.8 give radius 160,
		// handleRadius 64 and a 128x128 handle bitmap.
		radius = ((int)(ratio * surfaceWidth)) >> 1;

		boxLeft = centerX - radius;
		boxTop = centerY - radius;

		handleRadius = radius * 0.4f;

		// The bounds must be set before draw so that the drawable fills the whole bitmap.
		handleDrawable.setBounds(0, 0, (int)handleRadius * 2, (int)handleRadius * 2);
		if(handleCanvas != null){
			handleCanvas = null;
		}
		if(handleBitmap != null){
			handleBitmap.recycle();
			handleBitmap = null;
		}

		handleBitmap = Bitmap.createBitmap((int)handleRadius * 2, (int)handleRadius * 2, Bitmap.Config.ARGB_8888);
		handleCanvas = new Canvas(handleBitmap);

		handleDrawable.draw(handleCanvas);


		// (x, y)coordinate of stick rests at //
		if (initialPosition == 0) { // center
			restX = centerX;
			restY = centerY;
		} else if (initialPosition == 1) { // center bottom
			restX = centerX;
			restY = centerY + radius;
		} else {
			return ;
		}

		// Every resize puts the stick back at its rest position.
		stickX = restX;
		stickY = restY;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceWidth = width;
		surfaceHeight = height;

		setSize(sizeRatio);
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSLUCENT);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// A leftover thread is stopped and joined first, so only one thread ever locks the canvas.
		if (drawThread != null) { // shouldn't be here ... //
			Log.w(TAG, "exception, unknown drawing thread exists");
			running = false;
			try {
				drawThread.join();
			} catch (InterruptedException e) {
				// ignored
			}
		}
		drawThread = new Thread(this);
		running = true;
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;

		Log.i(TAG, "wait drawing thread quit");
		try {
			// Joining before returning makes drawing stop before the surface is released.
			drawThread.join();
		} catch (InterruptedException e) {
			// ignored
		}
		Log.i(TAG, "drawing thread has quit");

		drawThread = null;
	}
}
