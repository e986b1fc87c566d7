/*
 * Login screen that, on every resume, shows a location-use notice until a login is recorded and
 * requests a push token while none is stored. Once onLoginCompleted is called it checks the
 * initialized flag in the user preferences: if the flag is set it moves to UserDetailActivity,
 * otherwise it downloads the incident history. That download (loadHistories, UI thread) hands its
 * result to writeDatabase (background thread). writeDatabase then sets the flag on the UI thread
 * and calls onLoginCompleted again, which now takes the navigation branch. State is shared only
 * through the settings object: the push token and the initialized flag.
 */
package jp.fentaria.firecorps.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.db.DBType;
import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.GameUtil;
import com.eaglesakura.lib.android.game.util.LogUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.IncidentDatabase;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.util.Util;

/**
 * ログインアクティビティ
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
    }

    @Override
    protected boolean isAnalyticsExist() {
        // Returns true only while the settings report no login.
        return !getSetting().isLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 説明文を表示する
        if (!getSetting().isLogin()) {
            // Nothing records that this notice was shown, so it reappears on every resume until
            // login is stored; the OK handler is empty and only dismisses it.
            AlertDialog.Builder builder = Util.newAlertBuilder(this);
            builder.setTitle("位置情報の利用確認");
            builder.setMessage("FCめ組ではグループ内メンバーで位置情報を共有するために、現在地のデータが収集されます。"
                + "\n火災発生時のみアプリを閉じている時や、使用していないきにも収集されます。"
                + "\n位置情報を利用しない場合は、位置情報の利用許可を「許可しない」にしてください。");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.show();
        }

        // Registration runs only while the stored token is empty, so once the completion listener
        // saves a token, later resumes skip this branch.
        if (GameUtil.isEmpty(getSetting().getGcmToken())) {
            // GCMに登録する
            registerGcm();
        } else {
            LogUtil.log("sender id :: " + getString(R.string.gcm_senderId));
            // Only the fact that a token exists is logged, not its value.
            LogUtil.log("GcmToken :: (set)");
        }
    }

    /**
     * GCMにレジストレーションする
     */
    @Background
    void registerGcm() {
        // getToken only starts an asynchronous request and attaches the listener, so the finally
        // block pops the progress indicator right after that, not when the token arrives.
        try {
            pushProgress();
            try {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                // On failure nothing is stored, so the token stays empty and the
                                // next onResume tries again.
                                if(!task.isSuccessful()){
                                    return;
                                }
                                //FCMトークンの取得
                                String Token = task.getResult();
                                LogUtil.log("GCM Registered");

                                // 登録できた
                                // GcmTokenをセットする
                                if (GameUtil.isEmpty(Token)) {
                                    // An empty token is rejected by throwing inside the callback,
                                    // so nothing is written to the preferences.
                                    throw new IllegalArgumentException("register id is null");
                                }

                                // Storing the token here is what makes later onResume calls take
                                // the logging branch instead of registering again.
                                getSetting().getUserPref().gcmToken().put(Token);
                            }
                        });
            } catch (Exception e) {
                // 失敗...
            }
        } finally {
            popProgress();
        }
    }

    /**
     * ログイン処理が終了した
     */
    public void onLoginCompleted() {
        // First login trace: flag false, so loadHistories(null) runs, then writeDatabase sets the
        // flag and calls back here, and the true branch starts the detail screen and finishes this
        // one so Back does not return to login.
        if (getSetting().getUserPref().initialized().get()) {
            startActivity(new Intent(this, Util.annotation(UserDetailActivity.class)));
            finish();
        } else {
            // A null RequestSave means a fresh request with no saved retry state.
            loadHistories(null);
        }
    }

    /**
     * 履歴をデータベースに投入する
     */
    @Background
    void writeDatabase(final IncidentModel[] responce) {
        // Runs on a worker thread; the database is disposed in the inner finally even if update
        // throws, and progress is popped in the outer one.
        try {
            pushProgress();
            IncidentDatabase data = new IncidentDatabase(getSelf(), DBType.Write);
            try {
                data.update(responce);
            } finally {
                data.dispose();
            }
        } finally {
            popProgress();
        }

        // 処理終了
        UIHandler.postUI(new Runnable() {
            @Override
            public void run() {
                getSetting().getUserPref().initialized().put(true);
                // 画面遷移を実施する
                onLoginCompleted();
            }
        });
    }

    /**
     * 緊急集合履歴を取得してローカルに保存しておく
     */
    @UiThread
    void loadHistories(final RequestSave save) {
        // save carries request state from a previous failed attempt, so a retry resumes through
        // the same listener type.
        ProgressModelRequestListener<IncidentModel[]> listener = new ProgressModelRequestListener<IncidentModel[]>(this, save) {
            @Override
            public void onSuccessResponse(final IncidentModel[] responce) {
                // ローカルストレージに書き込みをする
                writeDatabase(responce);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel errorModel, VolleyError error) {
                // A retry reissues the whole history request with the saved state.
                loadHistories(save);
            }

            @Override
            protected AlertDialog.Builder setupErrorDialogButton(AlertDialog.Builder result, ApiErrorModel errorModel, VolleyError error) {
                // The base builder may come back null, and then it is returned untouched with no
                // extra button.
                AlertDialog.Builder resultBulder = super.setupErrorDialogButton(result, errorModel, error);
                if (resultBulder != null) {
                    // When the error cannot be recovered, the only way out offered besides the
                    // base buttons is logging out, which clears the login and closes this screen.
                    if (errorModel.norestore) {
                        // 復旧操作が行われない場合はログアウトしか選択できない
                        resultBulder.setNeutralButton("ログアウト", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getSetting().onLogout();
                                finish();
                            }
                        });
                    }
                }

                return resultBulder;
            }

            @Override
            protected void onRetryCanceled() {
                // Declining a retry closes the screen, because there is nothing to continue to
                // without histories.
                finish();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                super.onCancel(dialog);
                finish();
            }
        };
        // The request is built with the listener as callback and null as its argument, attached to
        // the listener, and only then is the progress dialog shown.
        listener.setRequest(getAPI().getIncidentAPI().getHistories(listener, null))
                .showDialog();
    }
}
