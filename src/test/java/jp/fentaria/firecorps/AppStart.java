package jp.fentaria.firecorps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.fentaria.firecorps.ui.LoginActivity_;
import jp.fentaria.firecorps.ui.UserDetailActivity_;

/**
 * Starts the app as Android would, against a server stand-in that is already running (it starts
 * none and resets nothing): Robolectric creates MegumiApplication from the manifest and the launcher
 * activity opens; what the screen and its dialog show is printed. With -Dapp.user=<id>
 * -Dapp.password=<password> it also logs in and prints the main screen.
 *
 *   mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.user=… -Dapp.password=…]
 *
 * Not a test (its name does not end in Test, so a plain "mvn test" leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("server: " + RuntimeEnvironment.getApplication().getString(R.string.api_baseurl));
        LoginActivity_ login = Jobs.launch();
        Jobs.waitUntil("a push token", () -> !login.getSetting().getGcmToken().isEmpty());
        print(login);

        String user = System.getProperty("app.user");
        String password = System.getProperty("app.password");
        if (user == null || password == null) {
            return;
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        Jobs.type(login, R.id.login_inputuserid, user);
        Jobs.type(login, R.id.login_inputpassword, password);
        Jobs.tap(login, R.id.login_start);
        UserDetailActivity_ main;
        try {
            main = Jobs.next(login, UserDetailActivity_.class);
        } catch (AssertionError e) {
            print(login);
            throw e;
        }
        Jobs.waitUntil("the member's id on the main screen", () -> Jobs.screen(main).contains(user));
        print(main);
    }

    private static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName() + " ==");
        System.out.print(Jobs.screen(a));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                System.out.println("-- dialog: " + shadowOf((AlertDialog) d).getTitle() + " --");
                System.out.println(shadowOf((AlertDialog) d).getMessage());
            }
        }
    }
}
