/*
 * Concrete CodePickActivity wired to the AndroidAnnotations runtime. onCreate registers it as a
 * view-change listener and then sets the layout; every setContentView overload fires the notifier,
 * whose callback onViewChanged finds the banner and list views, hooks list taps to codeSelected
 * and calls onAfterViews. The dialog, progress and toast overrides hand the inherited behaviour to
 * the UI thread. The nested IntentBuilder_ starts the activity from a Context or a support
 * Fragment, asking for a result where it can.
 */
package jp.fentaria.firecorps.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.ui.ad.BannarView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CodePickActivity_ extends CodePickActivity
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public CodePickActivity_()
    {
    }

    public static IntentBuilder_ intent(Context context)
    {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment)
    {
        return new IntentBuilder_(fragment);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // The notifier swap makes init_'s registerOnViewChangedListener attach this activity to
        // its own notifier instead of whichever notifier was current.
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        // Runs after super.onCreate has decoded the codes; the setContentView override then fires
        // notifyViewChanged, so onViewChanged and onAfterViews see a filled array.
        setContentView(R.layout.activity_codepick);
    }

    private void init_(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public <T> T getBean(Class<T> class1)
    {
        return (T)beans_.get(class1);
    }

    public <T> void putBean(Class<T> class1, T t1)
    {
        beans_.put(class1, t1);
    }

    public void setContentView(int i)
    {
        super.setContentView(i);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public <T extends View> T internalFindViewById(int i)
    {
        return (T)findViewById(i);
    }

    public void onViewChanged(HasViews hasviews)
    {
        // Ids missing from the layout leave these fields null.
        bannarView = (BannarView)hasviews.internalFindViewById(R.id.ad);
        list = (ListView)hasviews.internalFindViewById(android.R.id.list);
        // The click hook is only set when the layout has a list with the standard list id.
        if(list != null)
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
                {
                    // The item comes through the adapter at the tapped position, which is
                    // codes[i].
                    codeSelected((MapCodeModel)adapterview.getAdapter().getItem(i));
                }

            });
        // Called last so that list is already assigned when the adapter is attached.
        onAfterViews();
    }

    public void showShutdownDialog(final int stringId)
    {
        // Hands the inherited call to UiThreadExecutor with no delay so it runs on the main
        // thread; the same pattern is used by each override below, letting background code call
        // these methods.
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                CodePickActivity_.super.showShutdownDialog(stringId);
            }

        }, 0L);
    }

    public void showAlertDialog(final int stringId)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                CodePickActivity_.super.showAlertDialog(stringId);
            }

        }, 0L);
    }

    public void showAlertDialog(final String msg)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                CodePickActivity_.super.showAlertDialog(msg);
            }

        }, 0L);
    }

    public void pushProgress()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                CodePickActivity_.super.pushProgress();
            }

        }, 0L);
    }

    public void pushProgressMessage(final String msg)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                CodePickActivity_.super.pushProgressMessage(msg);
            }

        }, 0L);
    }

    public void popProgress()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                CodePickActivity_.super.popProgress();
            }

        }, 0L);
    }

    public void toast(final String s, final boolean longDuration)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                CodePickActivity_.super.toast(s, longDuration);
            }

        }, 0L);
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        /**
         * Prefers the fragment so its onActivityResult gets the result; otherwise an Activity
         * context starts for result with lastOptions, and any other context can only start the
         * activity plainly, so no result comes back.
         */
        public PostActivityStarter startForResult(int i)
        {
            if(fragmentSupport_ != null)
                fragmentSupport_.startActivityForResult(intent, i);
            else
            if(context instanceof Activity)
                ActivityCompat.startActivityForResult((Activity)context, intent, i, lastOptions);
            else
                context.startActivity(intent);
            return new PostActivityStarter(context);
        }

        public IntentBuilder_(Context context)
        {
            super(context, CodePickActivity_.class);
        }

        public IntentBuilder_(Fragment fragment)
        {
            // The host activity serves as the intent's context while the fragment is kept for
            // starting.
            super(fragment.getActivity(), CodePickActivity_.class);
            fragmentSupport_ = fragment;
        }
    }


}
