/*
 * Concrete subclass of GroupSettingFragment, built through builder(). It inflates
 * fragment_groupsetting when the parent supplies no view, binds view fields and click and text
 * listeners by id, routes activity results by request code, and posts removeGroupSelf to the UI
 * thread. The order of calls matters: onCreate registers this fragment on its own notifier,
 * onViewCreated fires that notifier, and onViewChanged then fills the fields and calls
 * onAfterViews. onDestroyView sets every bound field back to null.
 */
package jp.fentaria.firecorps.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * グループ設定フラグメント
 */
public final class GroupSettingFragment_ extends GroupSettingFragment implements BeanHolder, HasViews, OnViewChangedListener {
    /**
     * A notifier for each instance, so view-change callbacks registered during onCreate reach only
     * this fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier as the current one while init_ registers the listener,
        // then puts the previous notifier back so later registrations elsewhere are not redirected
        // here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why onViewChanged
        // checks each looked-up view for null.
        return contentView_ == null?null:(T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the parent takes priority; the layout is inflated only when the parent
        // returns null, with attach false because the fragment manager adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_groupsetting, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        editTikuName = null;
        addTikuButton = null;
        delTikuButton = null;
        areaNotificationLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the view exists, so internalFindViewById can find its
        // children.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The four fields used by the parent class are filled here; any id missing from the layout
        // leaves its field null.
        editTikuName = ((EditText) hasViews.internalFindViewById(R.id.areasetting_tikuname));
        addTikuButton = ((Button) hasViews.internalFindViewById(R.id.areasetting_addtiku));
        delTikuButton = ((Button) hasViews.internalFindViewById(R.id.areasetting_deletetiku));
        areaNotificationLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.areaNotification_Layout));
        View view_groupsetting_invite = hasViews.internalFindViewById(R.id.groupsetting_invite);
        View view_groupsetting_remove = hasViews.internalFindViewById(R.id.groupsetting_remove);
        // Each listener is attached only if its view was found, so a layout without that id skips
        // the wiring instead of failing.
        if (view_groupsetting_invite!= null) {
            view_groupsetting_invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickInviteButton(view);
                }
            });
        }
        if (view_groupsetting_remove!= null) {
            view_groupsetting_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickRemoveButton(view);
                }
            });
        }
        if (addTikuButton != null) {
            addTikuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickTikuAdd(view);
                }
            });
        }
        if (delTikuButton != null) {
            delTikuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickTikuDelete(view);
                }
            });
        }
        // The same view as editTikuName is looked up again as a TextView. Only onTextChanged is
        // used, so every edit, including the clear after a successful add, re-evaluates the add
        // button.
        TextView areasetting_tikuname = (TextView)hasViews.internalFindViewById(R.id.areasetting_tikuname);
        if (areasetting_tikuname!= null) {
            areasetting_tikuname.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    GroupSettingFragment_.this.inputedTikuName();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        // Called last so that onAfterViews sees the fields already bound.
        onAfterViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_PICK_REMOVEAREA is handled here; other request codes go only to super.
        switch (requestCode) {
            case (REQUEST_PICK_REMOVEAREA) : {
                resultDeleteTikuName(resultCode, data);
                break;
            }
        }
    }

    /**
     * Runs the parent method through UiThreadExecutor.runTask with an empty id and zero delay, so
     * it runs on the main thread. Retries also go through this override, because the parent's
     * onRetryStart calls removeGroupSelf on this object.
     */
    @Override
    void removeGroupSelf(final RequestSave save) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GroupSettingFragment_.super.removeGroupSelf(save);
            }
        }, 0L);
    }

    /**
     * build creates this subclass, not the base class, and attaches the collected arguments to it.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, GroupSettingFragment> {
        @Override
        public GroupSettingFragment build() {
            GroupSettingFragment_ fragment_ = new GroupSettingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
