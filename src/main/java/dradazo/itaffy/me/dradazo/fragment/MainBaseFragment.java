/*
 * Base of the main pager's pages. onCreateView builds the page: its nav bar (dbf), the row list
 * (contentView in scrollView) and the control pad (controlView), then calls resetUI and resetData.
 * Rows are datas maps as in BaseListActivity; a tap calls the row's "action" on the page. The page
 * is on the event bus while it lives; every page follows EVENT_SINGLE_MODE.
 */
package dradazo.itaffy.me.dradazo.fragment;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.delegate.PageControlListener;
import dradazo.itaffy.me.dradazo.delegate.PageDataSource;
import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.CommandBuilder;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.mining.app.zxing.capture.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.Map;

public class MainBaseFragment extends Fragment implements PageControlListener, PageDataSource {
    // Single mode: the nav bars at the bottom, the main page's control pad in place of its list.
    public static boolean isSingle;

    public ArrayList<Map<String, Object>> datas;
    public DisplayBaseFragment dbf;
    public MainActivity mainActivity;
    public LinearLayout rootView;
    public View scrollView;
    public View controlView;
    public LinearLayout contentView;
    public String cmd;
    public String description;
    public MipcaActivityCapture scanActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_main_base, container, false);
        scrollView = rootView.findViewById(R.id.main_scroll_view);
        controlView = rootView.findViewById(R.id.main_control_view);
        contentView = (LinearLayout) rootView.findViewById(R.id.main_list_view);
        dbf = new DisplayBaseFragment(mainActivity, this);
        resetUI();
        resetData();
        onSingleModelEvent(isSingle);
        return rootView;
    }

    public void resetUI() {
    }

    public void resetData() {
    }

    public void onEvent(EventMessage event) {
        if (event.name.equals("EVENT_SINGLE_MODE")) {
            onSingleModelEvent(isSingle);
        }
    }

    // Places the nav bar; only the main page shows the hands-control bar.
    public void onSingleModelEvent(boolean isSingle) {
        dbf.attach(rootView, isSingle);
        dbf.handsControl.setVisibility(View.GONE);
    }

    // Asks "Send commands" Yes/No; Yes sends the command.
    public void sendCmdWithAlert(final String cmd, final String description) {
        AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                .setMessage(LanguageUtil.translate("Send commands"))
                .setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new CommandBuilder().setContext(mainActivity).setCommand(cmd).setDescription(description).send();
                    }
                })
                .setNegativeButton(LanguageUtil.translate("No"), null)
                .show();
        ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }

    // A scanned code's type digit: 0 security, 1 remote, 2 camera, 3 switch, 4 siren.
    public boolean checkDType(String dType) {
        return dType.length() == 1 && "01234".contains(dType);
    }

    // Tells the user that a scanned code is not an accessory's.
    public void showAlert() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                        .setMessage(LanguageUtil.translate("Illegal QRCode"))
                        .setNegativeButton(LanguageUtil.translate("OK"), null)
                        .show();
                ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }
        });
    }

    public void resetListViewLayout() {
        contentView.removeAllViews();
        for (int i = 0; i < getCount(); i++) {
            final int idx = i;
            View v = getView(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseListActivity.callAction(MainBaseFragment.this, datas.get(idx));
                }
            });
            contentView.addView(v);
        }
    }

    @Override
    public View getView(int position) {
        return BaseListActivity.inflateRow(mainActivity, datas.get(position));
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // A page mark shows its page.
    @Override
    public void onPageContrlClickEvent(View v) {
        mainActivity.viewPager.setCurrentItem((Integer) v.getTag());
    }

    @Override
    public void onPrePageEvent() {
    }

    @Override
    public void onNextPageEvent() {
    }

    @Override
    public View pageViewDS(int page) {
        return LayoutInflater.from(mainActivity).inflate(R.layout.icon_step_pagecontrol, null);
    }

    @Override
    public Map<String, String> viewTextDS() {
        return null;
    }

    // Three pages for the admin's 6-character password, else two.
    @Override
    public int maxPagesDS() {
        return AppUtils.getUserPassword(mainActivity).length() == 6 ? 3 : 2;
    }
}
