/*
 * Base activity: it reports each lifecycle step to StatsAgent, records itself as the application's
 * current context, and loads the local language fallback when no language map is loaded. Screens
 * move through four helpers: push and present start an activity, while pop and dismiss finish this
 * one. Each helper applies a matching transition pair when animation is requested, and the Back
 * key always pops with animation.
 */
package dradazo.itaffy.me.dradazo.gui;

import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.SMSDynamicReceiver;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import app.language.LanguageManager;

import com.analytics.agent.StatsAgent;
import com.dinsafer.smartalarm.R;

public class BaseActivity extends FragmentActivity {



    public static final String ANIMATIONTYPE_PUSH = "ANIMATIONTYPE_PUSH";
    public static final String ANIMATIONTYPE_POP = "ANIMATIONTYPE_POP";
    public static final String ANIMATIONTYPE_PRESENT = "ANIMATIONTYPE_PRESENT";
    public static final String ANIMATIONTYPE_DISMISS = "ANIMATIONTYPE_DISMISS";

    private IntentFilter intentFilter;

    private SMSDynamicReceiver smsDynamicReceiver;

    //変数
    public ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatsAgent.setEnabled(true);
        MainApplication app = (MainApplication) getApplication();
        // Set on every create, so the field holds the most recently created activity, even after
        // that activity finishes.
        app.currentContext = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsAgent.onResume(this);
        // The fallback loads only when the map is null or empty, so once a language map is present
        // later resumes skip the reload.
        if (LanguageManager.currentLangMap == null || LanguageManager.currentLangMap.size() <= 0) {
            LanguageManager helper = LanguageManager.getInstance(this, AppConstants.LANGUAGES_URL, AppConstants.CDN_PATH);
            helper.loadLocalFallback();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        StatsAgent.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        StatsAgent.onStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPause(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /*********************************  NavigateCenter *********************************/
    // 画面切り換えた処理
    // 1.把Activity推入stack, 2.presentView到目标Activity
    public void pushViewController(Class _cls, Bundle _obj, boolean _isAnimate) {
        // Push and present differ only in the animation type; extras are attached only when a
        // bundle is given, so null starts the target with no extras.
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, _cls);
        if(null != _obj) {
            intent.putExtras(_obj);
        }
        startActivity(intent);
        if (_isAnimate) {
            animateToView(ANIMATIONTYPE_PUSH);
        }
    }

    // 画面切り換えた処理
    // 1.pop当前Activity
    public void popViewController(boolean _isAnimate) {
        // overridePendingTransition must follow the finish or startActivity call it styles, which
        // is why the animation step comes after it in every helper.
        finish();
        if (_isAnimate) {
            animateToView(ANIMATIONTYPE_POP);
        }
    }

    // 画面切り換えた処理
    // 1.把Activity推入stack, 2.presentView到目标Activity
    public void presentViewController(Class _cls, Bundle _obj, boolean _isAnimate) {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, _cls);
        if(null != _obj) {
            intent.putExtras(_obj);
        }
        startActivity(intent);
        if (_isAnimate) {
            animateToView(ANIMATIONTYPE_PRESENT);
        }
    }

    // 画面切り換えた処理
    // 1.dimiss到上一层Activity
    public void dismissViewController(boolean _isAnimate) {
        finish();
        if (_isAnimate) {
            animateToView(ANIMATIONTYPE_DISMISS);
        }
    }

    // 画面遷移時のアニメーション処理
    private void animateToView(String _type) {
        // Each type maps to an enter/exit pair, for example PUSH brings the new screen in with
        // anim_push_default while the old one leaves with anim_push_sec; an unknown type matches
        // no branch and keeps the system transition.
        if (_type.equals(ANIMATIONTYPE_PUSH)) {
            overridePendingTransition(R.anim.anim_push_default, R.anim.anim_push_sec);
        } else if (_type.equals(ANIMATIONTYPE_POP)) {
            overridePendingTransition(R.anim.anim_pop_sec, R.anim.anim_pop_default);
        } else if (_type.equals(ANIMATIONTYPE_PRESENT)) {
            overridePendingTransition(R.anim.anim_present, R.anim.anim_std);
        } else if (_type.equals(ANIMATIONTYPE_DISMISS)) {
            overridePendingTransition(R.anim.anim_std, R.anim.anim_dismiss);
        }
    }

    // BackBottonイベント
    @Override
    public boolean onKeyDown(final int _keyCode, final KeyEvent _event) {

        // Back finishes this activity with the pop animation; false is returned for every key,
        // including Back, so the event is reported as unhandled.
        switch (_keyCode) {
            case KeyEvent.KEYCODE_BACK:
                popViewController(true);
                break;
            default:
                break;
        }
        return false;
    }


    //Use to rewrite
    public void backToHome() {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
