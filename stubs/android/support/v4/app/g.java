package android.support.v4.app;

/**
 * Stand-in for the obfuscated name of the support library's FragmentActivity: f() is the real
 * android.support.v4.app.FragmentActivity's getSupportFragmentManager() (support 28).
 */
public class g extends FragmentActivity {

    /** getSupportFragmentManager */
    public FragmentManager f() {
        return getSupportFragmentManager();
    }
}
