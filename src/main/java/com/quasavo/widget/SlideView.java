/*
 * Draws a slide-to-confirm control: hint text painted with a moving gradient, and a slider bitmap
 * the user drags to the right. A Handler message loop (what == 1) shifts the gradient every 50 ms
 * while the view is idle, and any ACTION_DOWN stops it. MOVE events set slideOffset. UP or CANCEL
 * either animates the slider to slidableLength and reports to the SlideListener, or animates it
 * back to 0 and restarts the loop. slideOffset and the paint's alpha are shared by the touch code,
 * the animator and onDraw. After a finished slide, reset() returns the slider to the start and
 * restarts the shimmer.
 */
package com.quasavo.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.quasavo.pocketdrone.R;
import com.quasavo.settings.AppSettings;
import com.quasavo.util.CommonUtil;

import java.util.Arrays;

public class SlideView extends View {

    /**
     * Called when the slide-to-end animation finishes, from the animator's end callback, just
     * before the vibration pattern plays.
     */
    public interface SlideListener {
        public void onSlideFinished();
    }

    /**
     * Color positions for the gradient; any gradientColors array must have exactly three entries
     * to match these stops, or LinearGradient rejects it.
     */
    private static final float[] gradientStops = new float[] {0.0f, 0.6f, 1.0f};
    private int sliderResId = -1;
    private String hintText;
    private float density;
    private float downX;
    private float downY;
    private float touchX;
    private int textSize;
    private int textX;
    private int textY;
    private Bitmap sliderBitmap;
    private int sliderX;
    private int sliderY;
    private Rect sliderRect;
    private int slidableLength;     // total length of sliding
    private int effectiveLength;    // when slide over this length, finish the slide
    /**
     * Fling speed threshold in pixels per second, read as a dimension. It decides whether a
     * release finishes the slide and is also the lowest speed animateSlide will use.
     */
    private float effectiveVelocity;
    private ValueAnimator animator;
    private int[] gradientColors;
    /**
     * Horizontal shift of the slider bitmap from sliderX in pixels; the touch and animation code
     * keep it between 0 and slidableLength.
     */
    private float slideOffset;
    private Paint paint;
    private LinearGradient gradient;
    private Matrix matrix;
    /**
     * Current gradient translation in pixels; the frame loop advances it and wraps it back to 0.
     */
    private int scrollOffset;
    private VelocityTracker velocityTracker;
    private int maxFlingVelocity;
    private Interpolator interpolator;
    private SlideListener slideListener;
    /**
     * Vibrator pattern alternating off and on: wait 100 ms, buzz 10 ms, wait 100 ms, buzz 80 ms.
     * It plays once because the repeat index is -1.
     */
    private long[] vibratePattern = new long[] { 100, 10, 100, 80 };
    private Vibrator vibrator;
    /**
     * Each message 1 applies the current offset to the gradient, redraws, then advances the
     * offset. With density 2 it moves 10 px per 50 ms; for slidableLength 400 the offset wraps
     * after reaching 410. The mirrored gradient repeats every slidableLength pixels, so the wrap
     * lands on nearly the same pattern. Re-posting itself keeps the loop alive until message 1 is
     * removed.
     */
    private Handler.Callback frameCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                matrix.setTranslate(scrollOffset, 0);
                gradient.setLocalMatrix(matrix);
                invalidate();
                scrollOffset += 5 * density;
                if (scrollOffset > slidableLength) {
                    scrollOffset = 0;
                }
                handler.sendEmptyMessageDelayed(1, 50);
            }
            return true;
        }
    };
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the view and
     * runs the frame loop there.
     */
    private Handler handler = new Handler(frameCallback);

    /**
     * Each size attribute falls back to a dimension resource when the layout omits it. sliderRect
     * takes the first slider bitmap's size and marks where a gesture must start for sliding to
     * happen.
     */
    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        interpolator = new AccelerateDecelerateInterpolator();
        density = getResources().getDisplayMetrics().density;
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlideView);
        // hintText, sliderResId and gradientColors still hold their field defaults here, so these
        // resource defaults load on every construction.
        if (hintText == null) {
            hintText = getResources().getString(R.string.slide_to_take_off);
        }

        textSize = a.getDimensionPixelSize(R.styleable.SlideView_maskTextSize,
                getResources().getDimensionPixelSize(R.dimen.mask_text_size));

        textX = a.getDimensionPixelSize(R.styleable.SlideView_maskTextMarginLeft,
                getResources().getDimensionPixelSize(R.dimen.mask_text_margin_left));

        textY = a.getDimensionPixelSize(R.styleable.SlideView_maskTextMarginTop,
                getResources().getDimensionPixelSize(R.dimen.mask_text_margin_top));

        if (sliderResId == -1) {
            sliderResId = R.drawable.slider_green;
            sliderBitmap = BitmapFactory.decodeResource(getResources(), sliderResId);
        }

        sliderX = a.getDimensionPixelSize(R.styleable.SlideView_sliderMarginLeft,
                getResources().getDimensionPixelSize(R.dimen.slider_margin_left));

        sliderY = a.getDimensionPixelSize(R.styleable.SlideView_sliderMarginTop,
                getResources().getDimensionPixelSize(R.dimen.slider_margin_top));

        // touch area of the slider
        sliderRect = new Rect(sliderX, sliderY, sliderX
                + sliderBitmap.getWidth(), sliderY + sliderBitmap.getHeight());

        slidableLength = a.getDimensionPixelSize(R.styleable.SlideView_slidableLength,
                getResources().getDimensionPixelSize(R.dimen.slidable_length));

        effectiveLength = a.getDimensionPixelSize(R.styleable.SlideView_effectiveLength,
                getResources().getDimensionPixelSize(R.dimen.effective_length));

        // In portrait the two length attributes are replaced by values scaled to the screen. A
        // width of 1080 gives slidableLength 756 and effectiveLength 604 (756 * 0.8 = 604.8,
        // truncated).
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            slidableLength = (int)(CommonUtil.getScreenWidth(getContext()) * 0.7);
            effectiveLength = (int)(slidableLength * 0.8);
        }

        effectiveVelocity = a.getDimensionPixelSize(R.styleable.SlideView_effectiveVelocity,
                getResources().getDimensionPixelSize(R.dimen.effective_velocity));
        a.recycle();

        if (gradientColors == null) {
            gradientColors = AppSettings.SLIDER_TAKE_OFF_COLORS;
            // Built after the portrait override, so the span is half the final slidableLength.
            // MIRROR tiling then repeats the pattern every slidableLength pixels, for example a
            // 378 px span and a 756 px period.
            gradient = new LinearGradient(0, 0, slidableLength >> 1, 0, gradientColors, gradientStops, Shader.TileMode.MIRROR);
        }
        scrollOffset = 0;

        paint = new Paint();
        matrix = new Matrix();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        // Starts the shimmer loop; stopAnimation and onDetachedFromWindow remove it.
        handler.sendEmptyMessageDelayed(1, 50);
    }

    /**
     * Animates slideOffset from the release position to the target at the release speed, but never
     * slower than effectiveVelocity. A leftward fling has negative velocity, so it also gets that
     * floor. Duration is distance * 1000 / speed in ms: going from 100 to 500 at 800 px/s takes
     * 500 ms. Only a finishing slide (vibrate true) gets the end listener.
     */
    private void animateSlide(float from, float to, float velocity, final boolean vibrate) {
        if (velocity < effectiveVelocity) {
            velocity = effectiveVelocity;
        }
        int duration = (int)(Math.abs(to - from) * 1000 / velocity);
        animator = ValueAnimator.ofFloat(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slideOffset = (Float)animation.getAnimatedValue();
                // Same fade as during dragging. At density 2, alpha is 255 - 1.5 * offset, so 100
                // px gives 105, and the text is fully transparent by 170 px.
                int alpha = (int)(255 - slideOffset * 3 / density);
                // Values of 1 or less, including the negatives computed far along the track,
                // become 0.
                if (alpha > 1) {
                    paint.setAlpha(alpha);
                } else {
                    paint.setAlpha(0);
                }
                invalidate();
            }
        });
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        if (vibrate) {
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // cancel() also delivers onAnimationEnd, so a cancelled finishing slide still
                    // reports unless its listeners were removed first. Vibration plays only when a
                    // listener is registered.
                    if (slideListener != null){
                        slideListener.onSlideFinished();
                        vibrator.vibrate(vibratePattern, -1);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        animator.start();
    }

    /**
     * Obtained on the first tracked event of a gesture and recycled at UP or CANCEL, so each
     * gesture measures its own velocity.
     */
    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Returns the slider to the start with opaque text and restarts the shimmer. Pending message 1
     * is removed before a new one is sent so only one loop runs; two chains would each advance
     * scrollOffset and double the speed.
     */
    public void reset() {
        if (animator != null) {
            animator.cancel();
        }
        slideOffset = 0;
        paint.setAlpha(255);
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    /**
     * Each argument is applied only when it is set (non-null or non-zero) and differs from the
     * current value, and one invalidate covers all the changes. The colors array is kept as
     * passed. A new gradient gets its translation on the next loop frame, and onDraw installs
     * whichever gradient is current.
     */
    public void updateStyle(String newText, int newImageResId,
                            int[] newColors) {
        boolean needInvalidate = false;
        if (newText != null && !newText.equals(hintText)) {
            hintText = newText;
            needInvalidate = true;
        }
        if (newImageResId != 0 && newImageResId != sliderResId) {
            sliderResId = newImageResId;
            sliderBitmap = BitmapFactory.decodeResource(getResources(),
                    sliderResId);
            needInvalidate = true;
        }
        if (newColors != null && !Arrays.equals(newColors, gradientColors)) {
            gradientColors = newColors;
            gradient = new LinearGradient(0, 0, slidableLength >> 1, 0, gradientColors, gradientStops, Shader.TileMode.MIRROR);
            needInvalidate = true;
        }
        if (needInvalidate) {
            invalidate();
        }
    }

    /**
     * Stops only the gradient loop; a slide animation already running keeps going.
     */
    public void stopAnimation() {
        handler.removeMessages(1);
    }

    /**
     * A view that leaves its window stops the gradient loop, and a slide still animating ends
     * there without reporting.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Listeners are removed before cancel because cancel also triggers onAnimationEnd, which
        // would report the slide.
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        handler.removeMessages(1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shader is set on every draw so a gradient replaced by updateStyle takes effect. The
        // text uses the paint whose alpha fades with the slide; the bitmap is drawn without a
        // paint and stays opaque.
        paint.setShader(gradient);
        canvas.drawText(hintText, textX, textY, paint);
        canvas.drawBitmap(sliderBitmap, sliderX + slideOffset, sliderY, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(!isEnabled()) {
            return super.onTouchEvent(event);
        }

        // if touch is down outside, do not animate for slide
        if(event.getAction() != MotionEvent.ACTION_DOWN){
            // Checks the recorded down point, not the current one. Once a gesture begins off the
            // slider, every later event of it skips sliding, and UP or CANCEL restarts the shimmer
            // that the down event stopped.
            if(!sliderRect.contains((int)downX, (int)downY)){
                if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
                    handler.sendEmptyMessageDelayed(1, 50);
                }
                return super.onTouchEvent(event);
            }
        }

        // Every event that reaches this point feeds the tracker, DOWN included, so the tracker
        // exists when UP or CANCEL reads it.
        trackVelocity(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touchX = downX;
                // Any down stops the shimmer while a drag may follow.
                handler.removeMessages(1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second, capped at the system's maximum fling speed.
                // Only the x component counts, and a leftward fling is negative.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = velocityTracker.getXVelocity();
                // The slide finishes when the drag passed effectiveLength or the rightward release
                // speed beat effectiveVelocity. With effectiveLength 604, a 650 px drag finishes
                // at any speed, while a 300 px drag needs a fast flick. Otherwise the slider
                // springs back and the shimmer resumes; after a finish the shimmer stays stopped
                // until reset().
                if ((touchX - downX > effectiveLength) || (velocity > effectiveVelocity)) {
                    animateSlide(touchX - downX, slidableLength, velocity, true);
                } else {
                    animateSlide(touchX - downX, 0, velocity, false);
                    handler.sendEmptyMessageDelayed(1, 50);
                }
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                // A drag left of the down point pins the slider at 0. A drag past slidableLength
                // pins both touchX and slideOffset at the end, so the release position never
                // exceeds the track: with slidableLength 756, a 900 px drag stores 756.
                if (touchX > downX) {
                    int alpha = (int)(255 - (touchX - downX) * 3 / density);
                    if (alpha > 1) {
                        paint.setAlpha(alpha);
                    } else {
                        paint.setAlpha(0);
                    }
                    if (touchX - downX > slidableLength) {
                        touchX = downX + slidableLength;
                        slideOffset = slidableLength;
                    } else {
                        // Truncated to whole pixels.
                        slideOffset = (int)(touchX - downX);
                    }
                } else {
                    touchX = downX;
                    slideOffset = 0;
                }
                invalidate();
                break;
        }
        // Returns View's result, which is true for this clickable view while enabled, so the rest
        // of the gesture keeps arriving.
        return super.onTouchEvent(event);
    }

    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
    }

    /**
     * Holds one listener; a new call replaces it and null removes it.
     */
    public void setSlideListener(SlideListener listener) {
        slideListener = listener;
    }
}
