package android.support.v4.d;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Stand-in for the obfuscated name of the support library's ViewPager (support 28), as the
 * layouts name it.
 */
public class j extends ViewPager {

    public j(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
