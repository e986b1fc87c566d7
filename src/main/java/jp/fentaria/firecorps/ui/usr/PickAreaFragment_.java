/*
 * Subclass of PickAreaFragment that supplies its view wiring through the AndroidAnnotations
 * runtime. It inflates fragment_addarea when the parent returns no view, looks up the buttons and
 * texts once the view exists, binds each click to a parent method, and routes two activity request
 * codes to the parent's result handlers. onCreate makes this instance's notifier current while
 * init_ registers the fragment as its listener, so onViewCreated later triggers onViewChanged,
 * which fills the parent's fields and ends by calling onAfterViews. onDestroyView clears those
 * fields again, so they are usable only between onViewCreated and onDestroyView.
 */
package jp.fentaria.firecorps.ui.usr;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PickAreaFragment_
    extends PickAreaFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Holds the listener registered during onCreate; notifyViewChanged in onViewCreated calls it
     * with this fragment as the view source.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; it is null before that call and after onDestroyView, and then
     * internalFindViewById returns null for every id.
     */
    private View contentView_;
    /**
     * Class-keyed store behind getBean and putBean: one object per class, and a second put under
     * the same class replaces the first.
     */
    private final Map<Class<?> , Object> beans_ = (new HashMap());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this fragment's notifier the current one for the registration in
        // init_; restoring previousNotifier afterwards leaves the earlier notifier in place for
        // whatever registers next.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view wins when it returns one; only a null result falls back to inflating
        // fragment_addarea, not attached to container, since the framework attaches the returned
        // view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_addarea, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every reference into the destroyed view hierarchy; parent code must not use these
        // fields until the next onViewChanged fills them again.
        contentView_ = null;
        pickTocoufukenButton = null;
        pickShikuchousonButton = null;
        selectGroup = null;
        supportPushText = null;
        supportSuiriText = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so the parent's own onViewCreated still sees the fields unset; this
        // call fills them and ends in onAfterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PickAreaFragment_.FragmentBuilder_ builder() {
        return new PickAreaFragment_.FragmentBuilder_();
    }

    /**
     * Unchecked cast: the object stored under a class is returned as that class, and a class never
     * stored gives null.
     */
    public<T >T getBean(Class<T> name) {
        return ((T) beans_.get(name));
    }

    public<T >void putBean(Class<T> name, T bean) {
        beans_.put(name, bean);
    }

    /**
     * Each field is looked up by id; an id missing from the layout leaves its field null and skips
     * its listener, because every binding block below checks for null first.
     */
    public void onViewChanged(HasViews hasViews) {
        pickTocoufukenButton = hasViews.internalFindViewById(R.id.pickarea_todoufuken);
        pickShikuchousonButton = hasViews.internalFindViewById(R.id.pickarea_shikuchouson);
        selectGroup = hasViews.internalFindViewById(R.id.pickarea_group);
        supportPushText = ((TextView) hasViews.internalFindViewById(R.id.addarea_suppport_push));
        supportSuiriText = ((TextView) hasViews.internalFindViewById(R.id.addarea_suppport_suiri));
        // The five post views are kept only in locals: they receive click listeners but are not
        // stored in fields.
        View view_post_shouboudan_member = hasViews.internalFindViewById(R.id.post_shouboudan_member);
        View view_post_jichitai_officer = hasViews.internalFindViewById(R.id.post_jichitai_officer);
        View view_post_dantai_officer = hasViews.internalFindViewById(R.id.post_dantai_officer);
        View view_post_shoubou_officer = hasViews.internalFindViewById(R.id.post_shoubou_officer);
        View view_post_other = hasViews.internalFindViewById(R.id.post_other);
        {
            // The two area buttons are looked up again by id here rather than read from the fields
            // assigned above.
            View view = hasViews.internalFindViewById(R.id.pickarea_todoufuken);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PickAreaFragment_.this.clickTodoufukenButton();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.pickarea_shikuchouson);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PickAreaFragment_.this.clickShikuchousonButton();
                    }

                }
                );
            }
        }
        {
            View view = view_post_shouboudan_member;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PickAreaFragment_.this.clickShouboudanButton();
                    }

                }
                );
            }
        }
        {
            View view = view_post_jichitai_officer;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PickAreaFragment_.this.clickJichitaiButton();
                    }

                }
                );
            }
        }
        {
            View view = view_post_dantai_officer;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PickAreaFragment_.this.clickKakusyuDantaiButton();
                    }

                }
                );
            }
        }
        {
            View view = view_post_shoubou_officer;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PickAreaFragment_.this.clickShouboushokuinButton();
                    }

                }
                );
            }
        }
        {
            View view = view_post_other;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PickAreaFragment_.this.clickOtherButton();
                    }

                }
                );
            }
        }
        {
            TextView view = supportPushText;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PickAreaFragment_.this.clickAddareaSupport();
                    }

                }
                );
            }
        }
        {
            TextView view = supportSuiriText;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PickAreaFragment_.this.clickSuiriSupport();
                    }

                }
                );
            }
        }
        // Called last, after every field and listener is in place, so onAfterViews can rely on
        // them.
        onAfterViews();
    }

    /**
     * The parent's handling runs first; then request code 12548 goes to resultShikuchousonSelected
     * and 12547 to resultTodoufukenSelected, and any other code gets no further handling here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case  12548 :
                resultShikuchousonSelected(resultCode, data);
                break;
            case  12547 :
                resultTodoufukenSelected(resultCode, data);
                break;
        }
    }

    /**
     * Collects arguments in the inherited args bundle; build() creates this subclass rather than
     * the plain parent, so the view wiring above takes effect.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<PickAreaFragment_.FragmentBuilder_, PickAreaFragment>
    {


        @Override
        public PickAreaFragment build() {
            PickAreaFragment_ fragment_ = new PickAreaFragment_();
            // Arguments are attached before the fragment is returned, so getArguments() in the
            // fragment's onCreate sees the builder's values.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
