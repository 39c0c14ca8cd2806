package a.a.a.a;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the photo view library's attacher (obfuscated name): tap and long-press on an
 * ImageView, no zoom.
 */
public class d {

    /** A tap on the view, at x, y in the view. */
    public interface g {
        void a(View view, float x, float y);
    }

    private ImageView view;
    private float x;
    private float y;

    public d(ImageView view) {
        this.view = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                x = event.getX();
                y = event.getY();
                return false;
            }
        });
    }

    /** cleanup: the view's listeners go */
    public void a() {
        view.setOnTouchListener(null);
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
    }

    /** update: after the view's drawable changed */
    public void j() {
        view.invalidate();
    }

    /** setOnViewTapListener */
    public void a(final g listener) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.a(v, x, y);
            }
        });
    }

    /** setOnLongClickListener */
    public void a(View.OnLongClickListener listener) {
        view.setOnLongClickListener(listener);
    }
}
