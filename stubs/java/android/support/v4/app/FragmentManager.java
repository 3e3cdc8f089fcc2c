/*
 * Stand-in for the support library's FragmentManager (android.support.v4.app): keeps the added
 * fragments in the order they were added, creates their views into a container and destroys them
 * with the activity.
 */
package android.support.v4.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity activity;
    private final List<Fragment> fragments = new ArrayList<Fragment>();

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    // Attaches the fragment, runs its onCreate and onCreateView and puts its view in the container.
    void add(Fragment fragment, ViewGroup container) {
        fragment.activity = activity;
        fragments.add(fragment);
        fragment.onCreate(null);
        View view = fragment.onCreateView(LayoutInflater.from(activity), container, null);
        if (view != null) {
            container.addView(view);
        }
    }

    void dispatchDestroy() {
        for (Fragment fragment : fragments) {
            fragment.onDestroy();
        }
        fragments.clear();
    }
}
