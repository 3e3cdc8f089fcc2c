/*
 * Base of the accessory lists and their setting screens. resetData starts datas afresh; a tap on a
 * row edits its accessory, a long press offers Edit or Delete. The screen rebuilds its rows on
 * EVENT_REFRESH_MANAGE_FRAGMENT, which follows every change of the stored accessories.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.common.collect.Lists;

public class ListAccessoryActivity extends BaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus 2 finds this handler by its name onEvent and its parameter type, so the method
        // must keep that signature. Registering here and unregistering in onDestroy keeps events
        // from reaching a destroyed screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The bus may call this off the UI thread, so the rebuild is posted to it. Events with any
     * other name are ignored.
     */
    public void onEvent(EventMessage event) {
        if (event.name.equals("EVENT_REFRESH_MANAGE_FRAGMENT")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetData();
                }
            });
        }
    }

    @Override
    public void resetData() {
        // The first call creates the list. Later calls empty that same list object. This class
        // adds no rows, so datas stays empty here.
        if (datas == null) {
            datas = Lists.newArrayList();
        } else {
            datas.clear();
        }
    }

    @Override
    public void resetListViewLayout() {
        super.resetListViewLayout();
        // Each row view gets its own listener that holds its child index in idx, since i changes
        // as the loop runs. Returning true marks the long press as handled, so no ordinary click
        // follows it.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            final int idx = i;
            contentView.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(idx);
                    return true;
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        modifyAccessory(position);
    }

    public void onItemLongClick(int position) {
        showAlert(position);
    }

    // Edit or Delete the accessory of the row.
    public void showAlert(final int position) {
        String[] items = {LanguageUtil.translate("Edit"), LanguageUtil.translate("Delete")};
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first item, Edit; any other index means Delete. Cancel
                        // has a null listener and only closes the dialog.
                        if (which == 0) {
                            modifyAccessory(position);
                        } else {
                            deleteAccessory(position);
                        }
                    }
                })
                .setNegativeButton(LanguageUtil.translate("Cancel"), null)
                .show();
    }

    /**
     * Both hooks are empty here, so Edit, Delete and a tap do nothing unless a subclass overrides
     * them.
     */
    public void modifyAccessory(int position) {
    }

    public void deleteAccessory(int position) {
    }
}
