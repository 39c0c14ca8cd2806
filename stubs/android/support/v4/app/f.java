package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the obfuscated name of the support library's Fragment: the short names that the app
 * calls or overrides hand on to the real android.support.v4.app.Fragment (support 28).
 */
public class f extends Fragment {

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onAttach */
    public void a(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Activity activity) {
        a(activity);
    }

    /** onContextItemSelected */
    public boolean b(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return b(item);
    }

    /** onResume */
    public void u() {
        super.onResume();
    }

    @Override
    public void onResume() {
        u();
    }

    /** onPause */
    public void v() {
        super.onPause();
    }

    @Override
    public void onPause() {
        v();
    }

    /** onStop */
    public void w() {
        super.onStop();
    }

    @Override
    public void onStop() {
        w();
    }

    /** getArguments */
    public final Bundle i() {
        return getArguments();
    }

    /** setArguments */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** getActivity */
    public final FragmentActivity m() {
        return getActivity();
    }

    /** getResources */
    public final Resources n() {
        return getResources();
    }

    /** getString */
    public final String a(int resId) {
        return getString(resId);
    }

    /** startActivity */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** registerForContextMenu */
    public void a(View view) {
        registerForContextMenu(view);
    }

    /** unregisterForContextMenu */
    public void b(View view) {
        unregisterForContextMenu(view);
    }
}
