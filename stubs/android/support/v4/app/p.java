package android.support.v4.app;

/**
 * Stand-in for the obfuscated name of the support library's FragmentStatePagerAdapter: a(int) and
 * b() are the real android.support.v4.app.FragmentStatePagerAdapter's getItem and getCount
 * (support 28).
 */
public abstract class p extends FragmentStatePagerAdapter {

    public p(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /** getItem */
    public abstract f a(int position);

    /** getCount */
    public abstract int b();

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public int getCount() {
        return b();
    }
}
