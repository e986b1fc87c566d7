/*
 * Subclass of PushReplyFragment that binds its views and lifecycle: it inflates
 * fragment_push_replytemplates, finds the reply_gps checkbox and wires its click to
 * clickGpsSendButton, then calls onAfterViews. It also saves and restores firstBoot, routes the
 * GPS-settings result to resultGpsSetting, and moves connectReply onto the main thread. A
 * FragmentBuilder_ creates instances with arguments.
 */
package jp.fentaria.firecorps.ui.incident.push;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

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

public final class PushReplyFragment_
        extends PushReplyFragment
        implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped only for the duration of init_ so registerOnViewChangedListener
        // attaches this fragment to its own notifier, then the previous one is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is
        // cleared there.
        View view = contentView_;
        if (view == null) {
            return null;
        }
        return ((T) view.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used when it provides one; otherwise the fixed layout is inflated
        // without attaching it to the container.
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
        // Dropping the checkbox reference lets the old view be collected; onViewChanged finds it
        // again when a new view is created.
        replyGps = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity() is called from onCreate, so the fragment must already be attached when it
        // is created.
        locManager = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This triggers onViewChanged, so onAfterViews runs each time a view is created, adding
        // the reply buttons again to the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PushReplyFragment_.FragmentBuilder_ builder() {
        return new PushReplyFragment_.FragmentBuilder_();
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // If the layout lacks reply_gps no click listener is set, but onAfterViews still runs and
        // uses replyGps.
        replyGps = ((CheckBox) hasViews.internalFindViewById(R.id.reply_gps));
        if (replyGps!= null) {
            replyGps.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    PushReplyFragment_.this.clickGpsSendButton(view);

                }

            }
            );
        }
        onAfterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only firstBoot survives recreation; the template, incident and lastLocation are rebuilt
        // or refetched.
        outState.putBoolean("firstBoot", firstBoot);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // A bundle without the key yields false, which suppresses the first-resume GPS alert.
        firstBoot = savedInstanceState.getBoolean("firstBoot");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are passed only to the parent handler.
        if (requestCode == REQUEST_GPS_SETTING) {
            resultGpsSetting(resultCode, data);
        }
    }

    @Override
    void connectReply(final IncidentResponseModel.IncidentAnswerModel answer, final RequestSave saveModel) {
        // Hands the send to UiThreadExecutor with an empty id and zero delay, so the activity
        // callback runs on the main thread whatever thread called it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PushReplyFragment_.super.connectReply(answer, saveModel);
            }
        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PushReplyFragment_.FragmentBuilder_, PushReplyFragment>
    {


        @Override
        public PushReplyFragment build() {
            PushReplyFragment_ fragment_ = new PushReplyFragment_();
            // Arguments collected by the builder are attached before the fragment is returned.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
