/*
 * Response listener that also drives a progress dialog and the error UI for one request. The
 * constructor posts dialog creation to the UI thread, showDialog posts show, onFinished dismisses
 * it, and cancelling the dialog cancels the attached request. Errors pass from onErrorResponse to
 * onErrorRetryable, which builds an alert whose buttons setupErrorDialogButton picks from the
 * error. The choices are logout, app update, close, OK, manual retry, or a delayed automatic retry
 * with no alert. The retry count lives in the RequestSave that subclasses receive in onRetryStart
 * and can hand to the next listener so the count carries over.
 */
package jp.fentaria.firecorps.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.game.thread.UIHandler;
import com.eaglesakura.lib.android.game.util.LogUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.request.ModelRequest;
import jp.fentaria.firecorps.api.request.ModelResponseListener;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.error.ErrorType;
import jp.fentaria.firecorps.ui.BaseActivity;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.util.Util;

/**
 * プログレス表示代わりのクラス
 *
 */
public abstract class ProgressModelRequestListener<T> implements ModelResponseListener<T>, DialogInterface.OnCancelListener {
    /**
     * 自動リトライを行う場合においてのデフォルトウェイト(msec)
     */
    static final int RETRY_AUTO_WAIT = 1000;

    /**
     * Stays null until the runnable posted by the constructor runs on the UI thread, so getDialog
     * may return null right after construction.
     */
    ProgressDialog dialog;
    final BaseActivity activity;
    String message;
    /**
     * Set only through setRequest, and needed so that cancelling the dialog can cancel the
     * request.
     */
    ModelRequest<T> request;

    /**
     * リトライ可能な場合に渡されるリトライ用セーブデータ
     */
    protected final RequestSave save;

    public ProgressModelRequestListener(final BaseFragment fragment, RequestSave save) {
        this(fragment.getBaseActivity(), save);
    }

    public ProgressModelRequestListener(final BaseActivity activity, RequestSave save) {
        this.activity = activity;
        // A null save starts a new count at zero. Passing the previous save keeps the errors
        // counted so far.
        if (save != null) {
            this.save = save;
        } else {
            this.save = new RequestSave();
        }

        // Because creation is deferred, a message given to setMessage before this runs is stored
        // in the field and applied here instead of the default text.
        UIHandler.postUI(new Runnable() {
            @Override
            public void run() {
                dialog = activity.newProgressDialog();
                if (message != null) {
                    // 既に設定済
                    dialog.setMessage(message);
                } else {
                    dialog.setMessage(activity.getString(R.string.common_network_progress));
                }

                dialog.setOnCancelListener(ProgressModelRequestListener.this);
            }
        });
    }

    public ProgressDialog getDialog() {
        return dialog;
    }

    public ModelRequest<T> getRequest() {
        return request;
    }

    public ProgressModelRequestListener<T> setRequest(ModelRequest<T> request) {
        this.request = request;
        return this;
    }

    /**
     * Before the dialog exists only the field is set and the constructor's runnable picks it up.
     * Afterwards the change is posted to the UI thread.
     */
    public ProgressModelRequestListener<T> setMessage(final String message) {
        this.message = message;
        if (dialog != null) {
            UIHandler.postUI(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(message);
                }
            });
        }
        return this;
    }

    /**
     * ダイアログの表示を開始する。
     *
     * @return
     */
    public ProgressModelRequestListener<T> showDialog() {
        // The show call is posted to the UI thread, as the dialog creation was in the constructor,
        // which posts first.
        UIHandler.postUI(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
        return this;
    }


    @Override
    public final void onErrorResponse(ApiErrorModel errorModel, VolleyError error) {
        // The method is final, so subclasses customise onErrorRetryable instead. Any exception
        // from it is logged and not rethrown to the caller.
        try {
            onErrorRetryable(errorModel, error);
        } catch (Exception e) {
            LogUtil.log(e);
        }
    }


    @Override
    public void onFinished() {
        try {
            // The dialog is dismissed only when it exists and is showing, and any exception from
            // dismiss is ignored.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * エラーに応じて再試行可能ならば、再試行をオファーする。
     *
     * @param errorModel リクエスト時のエラー内容
     * @param error      HTTP通信における返値
     */
    protected void onErrorRetryable(final ApiErrorModel errorModel, final VolleyError error) {
        {
            try {
                // error or its networkResponse may be null; the resulting exception is caught, so
                // the status is logged only when a response exists.
                LogUtil.log(String.format("http status :: %d", error.networkResponse.statusCode));
            } catch (Exception e) {
            }
        }
        AlertDialog.Builder alert = Util.newAlertBuilder(activity);
        alert.setCancelable(false);

        // errorModel must be non-null here. Known error types show the server's message, while
        // UNKNOWN shows the generic network-failure text.
        if (errorModel.errorType != ErrorType.UNKNOWN) {
            alert.setMessage(errorModel.message);
        } else {
            // ネットワークに失敗した
            alert.setMessage(R.string.common_networkfail);
        }

        // A null builder means an automatic retry has been scheduled, so no alert is shown.
        alert = setupErrorDialogButton(alert, errorModel, error);
        if (alert != null) {
            // Closing the alert by any button ends in onErrorDialogDismiss.
            alert.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onErrorDialogDismiss();
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // If setRequest was never called, cancelling the dialog does nothing to the network.
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * リクエストを再開する
     *
     * @param save
     */
    protected abstract void onRetryStart(RequestSave save, final ApiErrorModel apiErrorModel, final VolleyError netwokError);

    /**
     * 再実行可能かを示す。
     * デフォルトはtrue
     *
     * @return 再実行可能な場合true
     */
    protected boolean isRetryable() {
        return true;
    }

    /**
     * 自動再試行を行う。
     * デフォルトはfalse
     *
     * @return 自動再試行の場合true
     */
    protected boolean isAutoRetry() {
        return false;
    }

    /**
     * 再試行の回数に達しているかを取得する
     *
     * @return
     */
    protected boolean isRetryOver() {
        // With MAX_ERROR at 10, this becomes true after the tenth incError on the shared save.
        return save.isRetryOver();
    }

    /**
     * アプリのアップデートが必要である場合true
     * @param errorModel
     * @param volleyError
     * @return
     */
    protected boolean isAppUpdate(ApiErrorModel errorModel, VolleyError volleyError) {
        // Without an HTTP response there is no status code, so an update is never requested.
        if(volleyError == null || volleyError.networkResponse == null ) {
            return false;
        }

        // A 501 status means update whatever errorModel says. Any other status means update only
        // when the error type is PARAMETER_INVALID.
        if(volleyError.networkResponse.statusCode == 501) {
            // 501がかえってきたときは、バージョンアップを促す
            return true;
        } else if(errorModel != null) {
            return errorModel.errorType == ErrorType.PARAMETER_INVALID;
        }

        return false;
    }

    /**
     * 単純に500番台のエラーか
     * @param error
     * @return
     */
    protected boolean is5xxError(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            // Integer division keeps the hundreds digit: 503 / 100 = 5 gives true, and 499 / 100 =
            // 4 gives false.
            return (error.networkResponse.statusCode / 100) == 5;
        }

        return false;
    }

    /**
     * エラー内容をベースにダイアログのセットアップを行う
     * @param builder
     * @param apiError
     * @param volleyError
     * @return  nullの場合はダイアログを表示せず、nullでない場合は表示する。
     */
    protected AlertDialog.Builder setupErrorDialogButton(AlertDialog.Builder builder, final ApiErrorModel apiError, final VolleyError volleyError) {
        // Branches are tried top to bottom and the first match wins, so an UNAUTHORIZED error with
        // a 501 status gets logout, not update.
        if (apiError.errorType == ErrorType.UNAUTHORIZED) {
            // 認証に失敗した場合、ログアウト対応
            builder.setPositiveButton("ログアウト", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Logs out through a new Setting and then closes the activity.
                    new Setting(activity).onLogout();
                    activity.finish();
                }
            });
        } else if (isAppUpdate(apiError, volleyError)) {
            // アプリバージョンが低すぎ
            builder.setMessage(R.string.common_appupdate);
            builder.setPositiveButton("アップデート", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.close, null);
        } else if (apiError.errorType == ErrorType.GROUP_NO_PERMISSION) {
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
        } else if (apiError.errorType == ErrorType.PASSWORD_UNMATCH
                || apiError.errorType == ErrorType.UNKNOWN_USER
                || apiError.errorType == ErrorType.INVITE_NOT_TOKEN
                || apiError.errorType == ErrorType.INVITE_NOT_USERAREA
                || apiError.errorType == ErrorType.INVITE_NOT_USERPOST
                || apiError.errorType == ErrorType.EMOJI_RECEIVED) {

            // These error types get only an OK button and are never retried, even when
            // isRetryable() is true.
            builder.setPositiveButton(R.string.OK, null);
        } else if ((isRetryable() == false) || isRetryOver()) {
            // 再試行が不可能 or 再試行回数を超えている
            builder.setPositiveButton(R.string.OK, null);
        } else {
            // An automatic retry happens when the subclass opts in or the server returned a 5xx
            // status, and only while the limit checked above is not reached.
            if (isAutoRetry() || is5xxError(volleyError)) {
                // エラーを1つインクリメント
                save.incError();

                // プログレスを引き継ぐ
                activity.pushProgress();

                // 自動でリトライを行う
                int sleepTime = RETRY_AUTO_WAIT;
                // The delay is 1000 ms plus (int)(9000 × random), so it falls between 1000 and
                // 9999 ms. For example, random 0.5 gives 5500 ms.
                sleepTime += (int) (9000 * Math.random());
                // pushProgress before the wait and popProgress when it ends keep the activity's
                // progress state across the delay.
                UIHandler.postDelayedUI(new Runnable() {
                    @Override
                    public void run() {
                        activity.popProgress();
                        onRetryStart(save, apiError, volleyError);
                    }
                }, sleepTime);
                // Returning null tells onErrorRetryable to skip the alert, since the retry happens
                // without asking the user.
                builder = null;
            } else {
                // A manual retry does not call incError, so only automatic retries count toward
                // the limit.
                builder.setPositiveButton(R.string.retry,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onRetryStart(save, apiError, volleyError);
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel leads to the onRetryCanceled hook, which does nothing
                                // unless overridden.
                                onRetryCanceled();
                            }
                        });
            }
        }
        return builder;
    }

    /**
     * エラーダイアログが消滅した際に呼び出される
     */
    protected void onErrorDialogDismiss() {

    }

    /**
     * Hook for subclasses, called when the user picks cancel on the retry dialog.
     */
    protected void onRetryCanceled() {

    }
}
