/*
 * Base of the list screens: the nav bar (dbf) and one row view per datas map in contentView, in
 * order. A row map names its layout under "view" and may carry text, icon, hint, input_type and
 * switch_on; a tap on a row calls its "action", a public no-arg method of the screen, and a tap on
 * a row's switch calls switchOnClick. Subclasses fill datas in resetData and call
 * resetListViewLayout.
 */
package dradazo.itaffy.me.dradazo.gui;

import dradazo.itaffy.me.dradazo.delegate.PageControlListener;
import dradazo.itaffy.me.dradazo.delegate.PageDataSource;
import dradazo.itaffy.me.dradazo.fragment.DisplayBaseFragment;
import dradazo.itaffy.me.dradazo.fragment.MainBaseFragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;

public class BaseListActivity extends BaseActivity implements PageControlListener, PageDataSource {
    public ArrayList<Map<String, Object>> datas;
    public DisplayBaseFragment dbf;
    public LinearLayout contentView;
    private LinearLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_list);
        rootView = (LinearLayout) findViewById(R.id.list_root_view);
        contentView = (LinearLayout) findViewById(R.id.list_content);
        dbf = new DisplayBaseFragment(this, this);
        dbf.preBut.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_nav_pre_nor), null, null, null);
        dbf.handsControl.setVisibility(View.GONE);
        onSingleModelEvent(MainBaseFragment.isSingle);
        resetData();
        resetUI();
    }

    // Single mode may have changed on another screen.
    @Override
    protected void onResume() {
        super.onResume();
        onSingleModelEvent(MainBaseFragment.isSingle);
    }

    public void resetData() {
    }

    public void resetUI() {
    }

    public void resetListViewLayout() {
        contentView.removeAllViews();
        for (int i = 0; i < getCount(); i++) {
            final int idx = i;
            View v = getView(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(null, v, idx, idx);
                }
            });
            contentView.addView(v);
        }
    }

    // Inflates the row's "view" and fills what the layout has: cellText, rightText (right_text), cellIcon,
    // cellEditText (text, hint, input_type) and cellSwitch (switch_on).
    public static View inflateRow(Context context, Map<String, Object> item) {
        View v = LayoutInflater.from(context).inflate((Integer) item.get("view"), null);
        TextView text = (TextView) v.findViewById(R.id.cellText);
        if (text != null) {
            text.setText((String) item.get("text"));
        }
        TextView rightText = (TextView) v.findViewById(R.id.rightText);
        if (rightText != null && item.containsKey("right_text")) {
            rightText.setText((String) item.get("right_text"));
        }
        ImageView icon = (ImageView) v.findViewById(R.id.cellIcon);
        if (icon != null && item.get("icon") != null) {
            icon.setImageResource((Integer) item.get("icon"));
        }
        EditText edit = (EditText) v.findViewById(R.id.cellEditText);
        if (edit != null) {
            edit.setText((String) item.get("text"));
            edit.setHint((String) item.get("hint"));
            if (item.get("input_type") != null) {
                edit.setInputType((Integer) item.get("input_type"));
            }
        }
        ToggleButton toggle = (ToggleButton) v.findViewById(R.id.cellSwitch);
        if (toggle != null && item.get("switch_on") != null) {
            toggle.setChecked((Boolean) item.get("switch_on"));
        }
        return v;
    }

    // Calls the row's "action" on the target; a row without one, or a name the target lacks, does
    // nothing.
    public static void callAction(Object target, Map<String, Object> item) {
        String action = (String) item.get("action");
        if (action != null) {
            try {
                target.getClass().getMethod(action).invoke(target);
            } catch (NoSuchMethodException e) {
                Log.d("BaseListActivity", "no action " + action);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public View getView(final int position) {
        View v = inflateRow(this, datas.get(position));
        View toggle = v.findViewById(R.id.cellSwitch);
        if (toggle != null) {
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchOnClick(view, position);
                }
            });
        }
        return v;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        callAction(this, datas.get(position));
    }

    public void switchOnClick(View view, int position) {
    }

    // Places the nav bar: at the bottom in single mode, else at the top.
    public void onSingleModelEvent(boolean isSingle) {
        dbf.attach(rootView, isSingle);
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas == null ? null : datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onPageContrlClickEvent(View v) {
    }

    @Override
    public void onPrePageEvent() {
        popViewController(true);
    }

    @Override
    public void onNextPageEvent() {
    }

    @Override
    public View pageViewDS(int page) {
        return null;
    }

    @Override
    public Map<String, String> viewTextDS() {
        return null;
    }

    @Override
    public int maxPagesDS() {
        return 0;
    }
}
