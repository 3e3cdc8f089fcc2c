/*
 * Base screen for a step-by-step setup flow. onCreate adds a DisplayBaseFragment, passing this
 * activity as both constructor arguments, and looks up the step list container. Subclasses fill
 * datas and override getView, then call resetListViewLayout, which lays out the rows by hand in
 * that container and routes each row click to onItemClick. The screen stays registered on EventBus
 * from onCreate to onDestroy and closes itself when an EVENT_INIT_FINISH message is posted.
 */
package dradazo.itaffy.me.dradazo.step;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.adapter.StepListAdapter;
import dradazo.itaffy.me.dradazo.delegate.PageControlListener;
import dradazo.itaffy.me.dradazo.delegate.PageDataSource;
import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.fragment.DisplayBaseFragment;
import dradazo.itaffy.me.dradazo.gui.BaseActivity;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.dinsafer.smartalarm.R;

import java.util.ArrayList;
import java.util.Map;

public class BaseStepActivity extends BaseActivity implements PageDataSource, PageControlListener, AdapterView.OnItemClickListener {
    DisplayBaseFragment displayFragment;
    public LinearLayout contentView;
    public StepListAdapter adapter;
    public ArrayList<Map<String,Object >> datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_step);

        // The fragment is only built when the activity is not being restored. Its buttons are
        // restyled, the single button is made unclickable and shows the "Init Step" text, and the
        // hands views are hidden before its root view is added.
        if(savedInstanceState == null && displayFragment == null) {
            displayFragment = new DisplayBaseFragment(this,this);
            // The fragment's views are used right after its constructor, and its rootView is added
            // to the container as a plain view rather than through a FragmentManager.
            displayFragment.preBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_nav_pre_nor),null,null,null);
            displayFragment.nextBut.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.but_nav_next_nor),null);
            displayFragment.singleBut.setClickable(false);
            displayFragment.singleBut.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
            displayFragment.handsLogoView.setVisibility(View.GONE);
            displayFragment.handsControl.setVisibility(View.GONE);
            displayFragment.singleBut.setText(LanguageUtil.translate("Init Step"));
            LinearLayout container = (LinearLayout)findViewById(R.id.container);
            container.addView(displayFragment.rootView);
        }
        // contentView must be set before resetListViewLayout runs, so subclasses call it after
        // super.onCreate.
        adapter = new StepListAdapter(this,this);
        contentView = (LinearLayout)findViewById(R.id.step_listview);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy; add or remove both together.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any other event name is ignored. finish is wrapped in runOnUiThread because the event may be
     * posted from a background thread.
     */
    public void onEvent(EventMessage message) {
        if (message.name.equals("EVENT_INIT_FINISH")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_base_step, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * PageContrl Delegate Start
     */
    @Override
    public void onNextPageEvent() {

    }

    @Override
    public void onPrePageEvent() {

    }

    public void onSingleModelEvent(boolean opened) {

    }

    public void onProgressEvent(float progress) {

    }

    @Override
    public void onPageContrlClickEvent(View v) {
        Log.d(getLocalClassName(),String.format("View:%s on click>>>>>>",v));
    }/* PageContrl Delegate End */

    /**
     * PageDataSource Start
     */

    @Override
    public View pageViewDS(int page) {
        // Each call inflates a new indicator view with no parent; subclasses restyle the view it
        // returns.
        return LayoutInflater.from(this).inflate(R.layout.icon_step_pagecontrol,null);
    }

    @Override
    public int maxPagesDS() {
        // A count of 0 means the base screen shows no page indicators.
        return 0;
    }

    @Override
    public Map<String, String> viewTextDS() {
        return null;
    }
    /* PageDataSource End */

    /**
     * AdapterView Listener
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * ListView Outline Style
     */
    public void resetListViewLayout(){
        // Rebuilds the whole list: a top line, then rows separated by left-margin lines with none
        // after the last row, then a bottom line. For three rows this adds seven children: line,
        // row0, sep, row1, sep, row2, line. With no data only the two lines are added. getView
        // must return a view for every index below getCount.
        contentView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        View underLine1 = inflater.inflate(R.layout.under_line,null);
        contentView.addView(underLine1);
        int count = getCount();
        for (int i = 0 ; i < count; i ++) {
            View v = getView(i);
            final int idx = i; //不然会报错，不允许在匿名类中直接使用i
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //由于ListView未使用而需要模拟
                    onItemClick(null,v,idx,idx);
                }
            });
            contentView.addView(v);
            //增加左边距
            if (i != count - 1) {
                View leftMarginLine = inflater.inflate(R.layout.left_margin_under_line,null);
                contentView.addView(leftMarginLine);
            }
        }
        View underLine2 = inflater.inflate(R.layout.under_line,null);
        contentView.addView(underLine2);
    }

    @Override
    public int getCount() {
        // An unset datas list counts as empty.
        return this.datas == null ? 0 : this.datas.size();
    }

    @Override
    public Object getItem(int i) {
        // An index outside the list throws from ArrayList.get.
        return this.datas == null ? null : this.datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i) {
        // The base returns null, so a subclass that fills datas must override getView.
        return null;
    }

    public void showInputAlert(String msg) {
        // The dialog has a single OK button; its null listener means it only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setNegativeButton(LanguageUtil.translate("OK"),null)
                .show();
    }
}
