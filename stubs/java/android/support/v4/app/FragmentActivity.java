/*
 * Stand-in for the support library's FragmentActivity (android.support.v4.app, served only from
 * Google's repository): an Activity with a FragmentManager that hands its destroy on to the
 * fragments.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragmentManager.dispatchDestroy();
    }
}
