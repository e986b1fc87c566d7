/*
 * Common base for the app's activities. onCreate makes sure a headless ApiFragment is present.
 * Each resume finishes any activity other than the four login-flow screens while the stored
 * setting reports no login, then starts MissionUpdateService and forwards resume and pause to the
 * banner view. The class also offers action-bar helpers and dialog builders. Its progress dialog
 * is reference-counted, so nested pushProgress and popProgress calls share one dialog. Settings
 * live in a static field shared by every instance.
 */
package jp.fentaria.firecorps.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.service.MissionUpdateService;
import jp.fentaria.firecorps.ui.ad.BannarView;
import jp.fentaria.firecorps.ui.frag.ApiFragment;
import jp.fentaria.firecorps.util.Util;

import junit.framework.Assert;

public abstract class BaseActivity extends Activity {

	/**
	 * Assigned by subclasses once their views exist. While it is null, the resume and pause
	 * forwarding is skipped.
	 */
	protected BannarView bannarView = null;

	/**
	 * Activityが破棄された場合はtrueとする
	 */
	private boolean destroyed = false;

	/** 実行中のActivityか */
	private boolean active = false;

	/** ProgressDialogの所有順序 */
	private int progressNum = 0;

	/**
	 * Non-null only while progressNum is above zero: it is created when the count goes from 0 to 1
	 * and dismissed when it returns to 0 or on destroy.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Only ever set to true, in onStart, and never cleared here.
	 */
	boolean enableAnalytics = false;

	/**
	 * The tag lookup keeps a restored ApiFragment from being added twice. commit is asynchronous,
	 * so getAPI() can return null until the transaction has executed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// ロック画面上への表示を解除
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		if (getAPI() == null) {
			FragmentManager manager = getFragmentManager();
			FragmentTransaction Transaction = manager.beginTransaction();
			ApiFragment api = new ApiFragment();
			Transaction.add(api, ApiFragment.TAG);
			Transaction.commit();
		}
	}

	/**
	 * アナリティクスの使用可否を論理値で得る
	 * <br>
	 * 強制終了条件である場合はfalseとなる。
	 *
	 * @return アナリティクスが利用可能な場合true
	 */
	protected boolean isAnalyticsExist() {
		return !isForcingFinish();
	}

	/**
	 * Only logs when there is no banner or the ad URL resource is empty; nothing else changes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (bannarView == null || GameUtil.isEmpty(getString(R.string.ad_url))) {
			LogUtil.log("not bannar");
		}

		if (isAnalyticsExist()) {
			enableAnalytics = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * 強制終了条件である場合にtrueとする。
	 *
	 * @return 強制的にfinishを行う場合はtrue
	 */
	private boolean isForcingFinish() {
		// The four login-flow activities are exempt. Every other activity counts as forced to
		// finish whenever getSetting().isLogin() is false.
		if (!(this instanceof LoginActivity)
				&& !(this instanceof NewUserActivity)
				&& !(this instanceof CodePickActivity)
				&& !(this instanceof ForgetPasswordActivity)) {
			// ログインしていない場合は強制的に終了とする
			return !getSetting().isLogin();
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;

		// active is set before this check, and returning early skips the service start and banner
		// resume.
		if (isForcingFinish()) {
			finish();
			return;
		}

		MissionUpdateService.startService(this);

		if (bannarView != null) {
			bannarView.onActivityResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.active = false;
		if (bannarView != null) {
			bannarView.onActivityPause();
		}
	}

	/**
	 * Dismissing here keeps the dialog's window from outliving the activity. destroyed is set
	 * before super so isExist() reports false from then on.
	 */
	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		this.destroyed = true;
		super.onDestroy();
	}

	/**
	 * Replaces the display options with custom view plus home. The view fills the bar with a right
	 * margin. An iconResid of 0 keeps the current icon.
	 */
	protected void setActionbarCustomView(int iconResid, int layoutResrouce) {
		ActionBar actionBar = getActionBar();
		// カスタムViewをセットする
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		ActionBar.LayoutParams param = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int margin = getResources().getDimensionPixelSize(R.dimen.margin_group_outer);
		param.rightMargin = margin;
		View root = View.inflate(this, layoutResrouce, null);
		if (iconResid != 0) {
			actionBar.setIcon(iconResid);
		}
		actionBar.setCustomView(root, param);
	}


	/**
	 * setDisplayOptions drops every other option, including home, so showing home is turned back
	 * on right after.
	 */
	protected void setActionbarTitle(int iconResid, String title) {
		ActionBar actionBar = getActionBar();
		// タイトルを表示する
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayShowHomeEnabled( true );
		if (iconResid != 0) {
			actionBar.setIcon(iconResid);
		}
		actionBar.setTitle(title);
	}

	public BannarView getBannarView() {
		return bannarView;
	}

	/**
	 * Web APIクライアント一式を得る
	 *
	 * @return APIクライアント
	 */
	public ApiFragment getAPI() {
		FragmentManager manager = getFragmentManager();
		return (ApiFragment) manager.findFragmentByTag(ApiFragment.TAG);
	}

	/**
	 * The first caller's context creates it, and every later activity reuses that same object.
	 */
	private static Setting setting;

	public synchronized Setting getSetting() {
		if(setting == null) {
			setting = new Setting(this);
		}
		return setting;
	}

	/**
	 * Shows a dialog that finishes the activity when Google Play services does not report SUCCESS.
	 */
	public void onAfterViews() {
		// 設定のロード
		setting = getSetting();

		if (!existAppServices()) {
			showShutdownDialog(R.string.error_playservice_notfound);
		}
	}

	protected boolean existAppServices() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	/**
	 * The only button finishes the activity.
	 */
	public void showShutdownDialog(int stringResid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(stringResid);
		builder.setPositiveButton(R.string.shutdown, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	public void showAlertDialog(int messageRes) {
		showAlertDialog(getString(messageRes));
	}

	/**
	 * The OK button has no listener, so it only closes the dialog.
	 */
	public void showAlertDialog(String alertMessage) {
		AlertDialog.Builder builder = Util.newAlertBuilder(this);
		builder.setMessage(alertMessage);
		builder.setPositiveButton(R.string.OK, null);
		builder.show();
	}

	/**
	 * GPS機能が使用可能ならtrue
	 */
	public boolean isDeviceGpsSensorEnable() {
		return Util.isDeviceGpsSensorEnable(this);
	}

	/**
	 * GPSが無効の場合に、設定アクティビティへ飛ぶためのAlertDialogを表示する
	 */
	public void showGpsAlertDialog(DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = Util.newAlertBuilder(BaseActivity.this);
		builder.setMessage("GPSが無効になっています。\n設定有効にしてください。");
		builder.setPositiveButton("設定", listener);
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * ダイアログを生成して表示する
	 */
	public void showPositiveOrShutdownAlertDialog(int message, int okText,
			DialogInterface.OnClickListener lisnener) {
		AlertDialog.Builder builder = Util.newAlertBuilder(this);
		builder.setMessage(message);
		builder.setPositiveButton(okText, lisnener);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	/**
	 * A touch outside does not dismiss it, and the push methods also make it non-cancelable.
	 */
	public ProgressDialog newProgressDialog() {
		ProgressDialog result = new ProgressDialog(this, R.style.App_Dialog_Progress);
		result.setCanceledOnTouchOutside(false);
		return result;
	}

	/**
	 * Copies the tab's icon and text into a custom layout, so setIcon and setText must come before
	 * this call.
	 */
	protected ActionBar.Tab setupCustomTab(ActionBar.Tab tab) {
		View root = View.inflate(this, R.layout.tab_custom, null);
		AQuery q = new AQuery(root);
		q.id(R.id.tab_icon).image(tab.getIcon());
		q.id(R.id.tab_text).text(tab.getText());
		tab.setCustomView(root);
		return tab;
	}

	/**
	 * Activityが起動中ならtrueとする
	 */
	public boolean isActiveActivity() {
		return active;
	}

	/**
	 * 有効なActivityであるかを返却する。
	 * <PRE>
	 * 以下の状態の場合には無効なActivityとみなします。
	 *
	 * - destroyが呼ばれた。
	 * - finishing = true
	 *
	 * </PRE>
	 */
	public boolean isExist() {
		if (this.isFinishing()) {
			return false;
		}

		return !destroyed;
	}


	/**
	 * Only the push that raises the count from 0 creates the dialog. For example, push, push, pop
	 * leaves it showing, and the second pop dismisses it.
	 */
	public void pushProgress() {
		if (progressNum == 0) {
			progressDialog = newProgressDialog();
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.common_progressbackground));
			progressDialog.show();
		}
		progressNum++;
	}


	/**
	 * The message applies only when this call creates the dialog; a nested call keeps the message
	 * already shown.
	 */
	public void pushProgressMessage(String message) {
		if( progressNum == 0 ) {
			progressDialog = newProgressDialog();
			progressDialog.setCancelable( false );
			progressDialog.setMessage( message );
			progressDialog.show();
		}
		progressNum++;
	}

	public void popProgress() {
		// The decrement happens inside the assertion, so the count changes first. A pop with no
		// matching push leaves it at -1 and throws junit's AssertionFailedError.
		Assert.assertTrue( --progressNum >= 0 );

		if (progressNum == 0 && progressDialog != null ) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * shortDisplay selects LENGTH_SHORT, otherwise LENGTH_LONG.
	 */
	public void toast(String message, boolean shortDisplay) {
		Toast.makeText(this, message, shortDisplay ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	}

	/**
	 * Lets anonymous listeners pass the activity as a Context, as AreaDetailActivity does when
	 * opening AreaDatabase.
	 */
	public BaseActivity getSelf() {
		return this;
	}
}
