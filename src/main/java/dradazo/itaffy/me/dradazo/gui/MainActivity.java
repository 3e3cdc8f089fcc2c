/*
 * The main screen: a pager of the pages the device's password allows, Check, Main and Manage for
 * the 6-character admin password, Main and Manage for a 4-character user one. It opens on Main.
 * Each page shown is announced with EVENT_ON_PAGE_SELECTED. EVENT_RE_INIT (the password or the
 * device changed) builds the screen again.
 */
package dradazo.itaffy.me.dradazo.gui;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.fragment.CheckFragment;
import dradazo.itaffy.me.dradazo.fragment.MainFragment;
import dradazo.itaffy.me.dradazo.fragment.ManageFragment;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.common.collect.Lists;

import java.util.List;

public class MainActivity extends BaseActivity {
    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<Fragment> pages = Lists.newArrayList();
        if (AppUtils.getUserPassword(this).length() == 6) {
            pages.add(CheckFragment.newInstance());
        }
        pages.add(MainFragment.newInstance());
        pages.add(ManageFragment.newInstance());

        viewPager = new ViewPager(this);
        setContentView(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                EventBus.getDefault().post(new EventMessage("EVENT_ON_PAGE_SELECTED", position));
            }
        });
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        viewPager.setCurrentItem(pages.size() - 2);
        EventBus.getDefault().register(this);

        DatabaseHelper.putBoolean(AppConstants.KEY_LOGGED_IN, true);
        EventBus.getDefault().post(new EventMessage("EVENT_LOGIN_SUCCESS", null));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(EventMessage event) {
        if (event.name.equals("EVENT_RE_INIT")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
    }

    // The album pick of the Manage page is started from this screen, so its result comes here.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof ManageFragment) {
                page.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
