/*
 * Gives fragments hosted in a BaseActivity shortcuts to that activity's settings, API fragment,
 * toasts and progress indicator, by casting getActivity() and forwarding each call.
 */
package jp.fentaria.firecorps.ui;

import android.app.Fragment;

import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.ui.frag.ApiFragment;

public class BaseFragment extends Fragment {
	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	public Setting getSetting() {
		return getBaseActivity().getSetting();
	}

	public ApiFragment getAPI() {
		return getBaseActivity().getAPI();
	}

	public void toast(String s, boolean shortDisplay) {
		getBaseActivity().toast(s, shortDisplay);
	}

	/**
	 * True only when an activity is attached, that activity's own isExist() holds, and this
	 * fragment is not detached; the checks stop at the first that fails.
	 */
	public boolean isExist() {
		BaseActivity a = getBaseActivity();
		if (a == null) {
			return false;
		}
		if (!a.isExist()) {
			return false;
		}

		return !isDetached();
	}

	/**
	 * The progress helpers return quietly when no activity is attached, so late callbacks do
	 * nothing.
	 */
	protected void pushProgress() {
		BaseActivity a = getBaseActivity();
		if (a == null) {
			return;
		}
		a.pushProgress();
	}

	protected void pushProgressMessage(String msg) {
		BaseActivity a = getBaseActivity();
		if (a == null) {
			return;
		}
		a.pushProgressMessage(msg);
	}

	protected void popProgress() {
		BaseActivity a = getBaseActivity();
		if (a == null) {
			return;
		}
		a.popProgress();
	}

}
