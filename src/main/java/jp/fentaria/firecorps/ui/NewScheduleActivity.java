/*
 * Schedule registration screen; its only own step sets the action bar title after base creation.
 */
package jp.fentaria.firecorps.ui;

import android.os.Bundle;

import org.androidannotations.annotations.EActivity;

import jp.fentaria.firecorps.R;

@EActivity(R.layout.activity_newschedule)
public class NewScheduleActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionbarTitle(0 , "スケジュール新規登録");
	}
}
