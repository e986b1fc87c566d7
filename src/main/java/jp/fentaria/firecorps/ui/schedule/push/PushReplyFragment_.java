/*
 * Subclass of PushReplyFragment that supplies the fragment_push_replytemplates layout and runs
 * onAfterViews once the view exists. It also keeps firstBoot across state saves and routes
 * connectReply through the UI thread. onCreate restores firstBoot and registers for view-change
 * notification while its own notifier is installed. onViewCreated then fires that notifier, which
 * reaches onAfterViews through onViewChanged. contentView_ holds the inflated root between
 * onCreateView and onDestroyView.
 */
package jp.fentaria.firecorps.ui.schedule.push;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.incident.IncidentResponseModel;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PushReplyFragment_ extends PushReplyFragment implements BeanHolder, HasViews, OnViewChangedListener {
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing onViewChangedNotifier_ around init_ makes the registration land on this
        // fragment's notifier; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // There is no root before onCreateView or after onDestroyView, so lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_push_replytemplates, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // State is restored before super.onCreate runs, so firstBoot already holds its saved value
        // when the superclass lifecycle continues.
        restoreSavedInstanceState_(savedInstanceState);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PushReplyFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Beans are kept one per class: putBean replaces any earlier bean for the same class, and
     * getBean returns null for a class never stored.
     */
    public <T> T getBean(Class<T> clazz) {
        return (T) beans_.get(clazz);
    }

    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key "firstBoot", which restoreSavedInstanceState_ reads back, so the two
        // keys must stay identical.
        outState.putBoolean("firstBoot", firstBoot);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh start has no bundle, so firstBoot keeps its initial true.
        if (savedInstanceState == null) {
            return;
        }
        firstBoot = ((boolean) savedInstanceState.getBoolean("firstBoot"));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        onAfterViews();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, PushReplyFragment> {
        @Override
        public PushReplyFragment build() {
            PushReplyFragment_ fragment_ = new PushReplyFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    @Override
    void connectReply(final IncidentResponseModel.IncidentAnswerModel answer, final RequestSave save) {
        // Wraps the superclass call in a Runnable handed to UiThreadExecutor with zero delay, so a
        // caller on any thread ends up running the reply on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PushReplyFragment_.super.connectReply(answer, save);
            }
        }, 0L);
    }
}
