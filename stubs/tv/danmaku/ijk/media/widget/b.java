package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.widget.MediaController;

/**
 * Stand-in for the video player library's media controller (obfuscated name): the short names hand
 * on to android.widget.MediaController.
 */
public class b extends MediaController {

    public b(Context context) {
        super(context);
    }

    /** show */
    public void b() {
        show();
    }

    /** show for a time, in ms */
    public void a(int timeout) {
        show(timeout);
    }

    /** isShowing */
    public boolean c() {
        return isShowing();
    }

    /** hide */
    public void d() {
        hide();
    }
}
