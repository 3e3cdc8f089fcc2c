/*
 * The nav bar of a screen: pre, single and next buttons, the page marks of the listener's pages, an
 * optional tips line and the hands-control bar (Arm, Home Arm, Disarm). The owner adds rootView to
 * its layout. The single button switches single mode: the nav bar goes to the bottom of the
 * screen, and the main page shows its control pad instead of the list.
 */
package dradazo.itaffy.me.dradazo.fragment;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.delegate.PageControlListener;
import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.gui.BaseActivity;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class DisplayBaseFragment implements View.OnClickListener {
    public Button preBut, nextBut, singleBut, handsArmBut, handsHomeBut, handsDisarmBut;
    public View handsControl, handsLogoView, rootView;
    private final PageControlListener listener;

    public DisplayBaseFragment(BaseActivity activity, final PageControlListener listener) {
        this.listener = listener;
        rootView = LayoutInflater.from(activity).inflate(R.layout.display_base_fragment, null);
        preBut = (Button) rootView.findViewById(R.id.but_nav_pre);
        nextBut = (Button) rootView.findViewById(R.id.but_nav_next);
        singleBut = (Button) rootView.findViewById(R.id.but_nav_single);
        handsControl = rootView.findViewById(R.id.hands_control);
        handsLogoView = rootView.findViewById(R.id.hands_logo);
        handsArmBut = (Button) rootView.findViewById(R.id.but_conl_arm_hands);
        handsHomeBut = (Button) rootView.findViewById(R.id.but_conl_home_hands);
        handsDisarmBut = (Button) rootView.findViewById(R.id.but_conl_disarm_hands);
        preBut.setOnClickListener(this);
        nextBut.setOnClickListener(this);
        singleBut.setOnClickListener(this);

        // One mark per page; a mark's tag is its page.
        LinearLayout pageControl = (LinearLayout) rootView.findViewById(R.id.nav_page_control);
        for (int i = 0; i < listener.maxPagesDS(); i++) {
            View mark = listener.pageViewDS(i);
            mark.setTag(i);
            mark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPageContrlClickEvent(v);
                }
            });
            pageControl.addView(mark);
        }
        Map<String, String> texts = listener.viewTextDS();
        if (texts != null) {
            preBut.setText(texts.get("pre_but_text"));
            nextBut.setText(texts.get("next_but_text"));
            TextView tips = (TextView) rootView.findViewById(R.id.nav_step_tips);
            tips.setText(texts.get("step_tips_text"));
            tips.setVisibility(View.VISIBLE);
        }
    }

    // Puts the nav bar at the top of the parent, or at its bottom in single mode.
    public void attach(LinearLayout parent, boolean single) {
        if (parent.indexOfChild(rootView) != (single ? parent.getChildCount() - 1 : 0)) {
            parent.removeView(rootView);
            parent.addView(rootView, single ? -1 : 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == preBut) {
            listener.onPrePageEvent();
        } else if (v == nextBut) {
            listener.onNextPageEvent();
        } else {
            switchSingleMode();
        }
    }

    private void switchSingleMode() {
        boolean single = !MainBaseFragment.isSingle;
        DatabaseHelper.putBoolean("is_single_mode", single);
        MainBaseFragment.isSingle = single;
        EventBus.getDefault().post(new EventMessage("EVENT_SINGLE_MODE", single));
        try {
            listener.getClass().getMethod("onSingleModelEvent", boolean.class).invoke(listener, single);
        } catch (NoSuchMethodException e) {
            // This listener has no single-mode layout.
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
