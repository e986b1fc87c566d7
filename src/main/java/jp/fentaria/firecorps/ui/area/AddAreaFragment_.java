/*
 * Extends the area-adding fragment with view inflation, view binding, click wiring,
 * activity-result routing and thread dispatch. onCreate registers the fragment on its own
 * OnViewChangedNotifier, and onCreateView keeps the root view. onViewCreated then fires that
 * notifier, so onViewChanged looks up each view from the kept root, attaches listeners that call
 * the parent's handlers, and finally calls onAfterViews. onDestroyView drops the root and every
 * bound view. Both writeDatabase overloads run the parent's code on a background executor, while
 * onAddareaCompleteFinished is queued onto the main thread.
 */
package jp.fentaria.firecorps.ui.area;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.incident.IncidentModel;
import jp.fentaria.firecorps.model.user.UserLoginResultModel;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddAreaFragment_ extends AddAreaFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Root view kept from onCreateView; internalFindViewById searches it, and it is null before
     * the view is created and after onDestroyView.
     */
    private View contentView_;

    /**
     * Notifier owned by this fragment; it is the current one only during onCreate, so the
     * registration in init_ lands here, and it fires once per view creation in onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Bean instances keyed by their class; there is one entry per class, so putBean replaces an
     * earlier bean and getBean gives null for a class never stored.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes ours the current notifier and returns the one that was current;
        // that one is put back after super.onCreate so later registrations elsewhere are not
        // redirected here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no root view, so lookups outside the view lifetime give null
        // rather than failing; onViewChanged null-checks every listener target.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the parent wins; fragment_addarea is inflated only when the parent
        // returns null, with attachToRoot false because the fragment manager adds the view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_addarea, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these after super lets the old view tree be collected while the fragment
        // instance survives, for example on the back stack; onViewChanged binds them again when a
        // new view is created.
        contentView_ = null;
        pickTocoufukenButton = null;
        pickShikuchousonButton = null;
        selectGroup = null;
        supportPushText = null;
        supportSuiriText = null;
        enterButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the parent's onViewCreated finishes before views are bound and
        // onAfterViews is called.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup gives null when the id is absent from the inflated layout or no root exists;
        // the null checks below then skip that listener.
        pickTocoufukenButton = ((Button) hasViews.internalFindViewById(R.id.pickarea_todoufuken));
        pickShikuchousonButton = ((Button) hasViews.internalFindViewById(R.id.pickarea_shikuchouson));
        selectGroup = ((RadioGroup) hasViews.internalFindViewById(R.id.pickarea_group));
        supportPushText = ((TextView) hasViews.internalFindViewById(R.id.addarea_suppport_push));
        supportSuiriText = ((TextView) hasViews.internalFindViewById(R.id.addarea_suppport_suiri));
        enterButton = ((Button) hasViews.internalFindViewById(R.id.pickarea_enter));
        // These five views are not kept as fields; they only receive click listeners that route to
        // the matching post-type handler.
        View view_post_shouboudan_member = hasViews.internalFindViewById(R.id.post_shouboudan_member);
        View view_post_jichitai_official = hasViews.internalFindViewById(R.id.post_jichitai_officer);
        View view_post_dantai_official = hasViews.internalFindViewById(R.id.post_dantai_officer);
        View view_post_shoubou_official = hasViews.internalFindViewById(R.id.post_shoubou_officer);
        View view_post_other = hasViews.internalFindViewById(R.id.post_other);
        if (pickTocoufukenButton != null) {
            pickTocoufukenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickTodoufukenButton();
                }
            });
        }
        if (pickShikuchousonButton != null) {
            pickShikuchousonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickShikuchousonButton();
                }
            });
        }
        if (view_post_shouboudan_member != null) {
            view_post_shouboudan_member.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickShouboudanButton();
                }
            });
            view_post_shouboudan_member.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickShouboudanButton();
                }
            });
        }
        if (view_post_jichitai_official != null) {
            view_post_jichitai_official.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickJichitaiButton();
                }
            });
            view_post_jichitai_official.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickJichitaiButton();
                }
            });
        }
        if (view_post_dantai_official != null) {
            view_post_dantai_official.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickKakusyuDantaiButton();
                }
            });
            view_post_dantai_official.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickKakusyuDantaiButton();
                }
            });
        }
        if (view_post_shoubou_official != null) {
            view_post_shoubou_official.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickShouboushokuinButton();
                }
            });
            view_post_shoubou_official.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickShouboushokuinButton();
                }
            });
        }
        if (view_post_other != null) {
            view_post_other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickOtherButton();
                }
            });
        }
        if (supportPushText != null) {
            supportPushText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickAddareaSupport();
                }
            });
        }
        if (supportSuiriText != null) {
            supportSuiriText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickSuiriSupport();
                }
            });
        }
        if (enterButton != null) {
            enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AddAreaFragment_.this.clickAddAreaButton(view);
                }
            });
        }
        // Called last, so the parent sees every view field set and every listener attached.
        onAfterViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12547 goes to resultTodoufukenSelected and 12548 goes to
        // resultShikuchousonSelected, each with the raw result code and intent; any other code is
        // handled only by super.
        switch (requestCode) {
            case 12547:
                this.resultTodoufukenSelected(resultCode,data);
                break;
            case 12548:
                this.resultShikuchousonSelected(resultCode,data);
                break;
        }
    }

    /**
     * Builds this subclass rather than the parent so the wiring above applies, and passes the
     * builder's accumulated argument bundle as the fragment arguments.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AddAreaFragment> {

        @Override
        public AddAreaFragment build() {
            AddAreaFragment_ fragment_ = new AddAreaFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    @Override
    void onAddareaCompleteFinished() {
        // The parent's completion code is queued to the main thread with no delay and an empty id,
        // so callers on the background writeDatabase thread can reach it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddAreaFragment_.super.onAddareaCompleteFinished();
            }
        }, 0);
    }

    @Override
    void writeDatabase(final UserLoginResultModel model, final RequestSave save) {
        // The caller returns at once and the parent's writeDatabase runs later on a background
        // thread; any Throwable from it is handed to the default uncaught-exception handler
        // instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AddAreaFragment_.super.writeDatabase(model, save);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void writeDatabase(final IncidentModel[] responce) {
        // Same background dispatch as the other overload, for the incident array.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    AddAreaFragment_.super.writeDatabase(responce);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
