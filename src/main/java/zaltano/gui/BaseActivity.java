/*
 * Base activity for the app's screens. On creation it enables StatsAgent, registers itself with
 * MainApplication, and listens for the system-dialog-close broadcast, finishing the screen when
 * that broadcast arrives. Resume and pause are reported to StatsAgent. Subclasses navigate with
 * the push, present, pop and dismiss methods, which start or finish an activity and then pick an
 * enter/exit animation pair through animateToView. The back key is routed to an animated pop.
 */
package zaltano.gui;

import dradazo.itaffy.me.dradazo.MainApplication;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.analytics.agent.StatsAgent;
import com.dinsafer.smartalarm.R;

public class BaseActivity extends Activity {
	/**
	 * Keys compared by animateToView to pick a transition; only these four strings give an
	 * animation.
	 */
	public static final String ANIMATIONTYPE_PUSH = "ANIMATIONTYPE_PUSH";	/*push方法覆盖动画类型*/
	public static final String ANIMATIONTYPE_POP = "ANIMATIONTYPE_POP";	/*pop方法覆盖动画类型*/
    public static final String ANIMATIONTYPE_PRESENT = "ANIMATIONTYPE_PRESENT";	/*present方法覆盖动画类型*/
	public static final String ANIMATIONTYPE_DISMISS = "ANIMATIONTYPE_DISMISS";	/*dismiss方法覆盖动画类型*/
	public ActionBar actionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatsAgent.setEnabled(true);
		((MainApplication)this.getApplication()).addActivity(this);
		/*创建一个广播监听系统Home键广播*/
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);     
        // homeReceiver is assigned when the object is constructed, before onCreate runs, so it is
        // already set when it is registered here.
        registerReceiver(homeReceiver, homeFilter); 
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		if(homeReceiver != null) {
			/*反注册*/
			try {
				// Unregistering can throw, for example an IllegalArgumentException if the receiver
				// is not registered; the error is only logged, so destruction still completes.
				unregisterReceiver(homeReceiver);
			}
			catch (Exception e) {
				Log.e("", "unregisterReceiver homeReceiver failure :" + e.getCause());
			}
			
		}
	}
	
	/*监听Home键点击事件*/
	final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();     
			if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// Every live instance registers its own receiver, so each open screen derived from
				// this class finishes on a single broadcast.
				BaseActivity.this.finish();
			}
		}
	};
	
	protected void onResume() {
		super.onResume();
        StatsAgent.onResume(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        StatsAgent.onPause(this);
	}
	
	/**
	 * 含参数无返回值的push方法入口
	 * @param _cls 导航目标类名
	 * @param _extras 导航目标类参数对象
	 * @param _isAnimate  是否动态
	 */
	public void pushViewController(Class _cls, Bundle _extras,boolean _isAnimate) {
		Intent intent = new Intent();
		intent.setClass(this, _cls);
		// Only putExtras depends on _extras. The start and the push animation run either way, and
		// _isAnimate does not change that.
		if(_extras != null)
			intent.putExtras(_extras);
			startActivity(intent);
			animateToView(ANIMATIONTYPE_PUSH);
	}
	
	/**
	 * 含参数无返回值的push方法入口, 同时获取返回值
	 * @param _cls 导航目标类名
	 * @param _extras 导航目标类参数对象
	 * @param _isAnimate  是否动态
	 * @param requestCode 回调码
	 */
	public void pushViewControllerForResult(Class _cls,Bundle _extras,boolean _isAnimate, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, _cls);
		if(_extras != null)
			intent.putExtras(_extras);
			// Works like pushViewController, but the result comes back to onActivityResult with
			// requestCode.
			startActivityForResult(intent, requestCode);
			animateToView(ANIMATIONTYPE_PUSH);
	}
	
	/**
	 * 无参数无回值的pop方法入口 ㄧ般情况下_isAnimate传入true
	 * @param _isAnimate 是否使用动画
	 */
	public void popViewController(boolean _isAnimate) {
		// finish comes first and the pop animation is set right after it; with _isAnimate false
		// the default transition is used.
		finish();
		if(_isAnimate) {
			animateToView(ANIMATIONTYPE_POP);
		}
	}
	
	/**
	 * 含参数无返回值的present方法入口
	 * @param _cls 导航目标类名
	 * @param _extras 导航目标类参数对象
	 * @param _isAnimate  是否动态
	 */
	public void presentViewController(Class _cls, Bundle _extras,boolean _isAnimate) {
		Intent intent = new Intent();
		intent.setClass(this, _cls);
		if(_extras != null)
			intent.putExtras(_extras);
			startActivity(intent);
			animateToView(ANIMATIONTYPE_PRESENT);
	}
	
	/**
	 * 无参数无回值的dismiss方法入口 ㄧ般情况下_isAnimate传入true
	 * @param _isAnimate 是否使用动画
	 */
	public void dismissViewController(boolean _isAnimate) {
		finish();
		if(_isAnimate) {
			animateToView(ANIMATIONTYPE_DISMISS);
		}
	}
	
	/**
	 * 根据转场方式添加转场效果
	 * _type 传入转场常量方式
	 */
	private void animateToView(String _type) {
		// overridePendingTransition only takes effect when called right after startActivity or
		// finish, so every caller invokes this immediately after. A type that matches none of the
		// constants leaves the default transition.
		if(_type.equals(ANIMATIONTYPE_PUSH)) {
			overridePendingTransition(R.anim.anim_push_default, R.anim.anim_push_sec);
		}
		else if(_type.equals(ANIMATIONTYPE_POP)) {
			overridePendingTransition(R.anim.anim_pop_sec, R.anim.anim_pop_default);
		}
		else if(_type.equals(ANIMATIONTYPE_PRESENT)) {
            overridePendingTransition(R.anim.anim_present, R.anim.anim_std);
		}
		else if(_type.equals(ANIMATIONTYPE_DISMISS)) {
            overridePendingTransition(R.anim.anim_std, R.anim.anim_dismiss );
		}
	}
	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event) {
		if(_keyCode == KeyEvent.KEYCODE_BACK) {
			popViewController(true);
		}
		
		// super.onKeyDown is never called and every key returns false, so the back key leads to
		// the animated pop here while other keys get no handling from this method.
		return false;
	}
}
