/*
 * Subclass of SecurityCodeFragment that binds its views through the AndroidAnnotations notifier.
 * It inflates fragment_security when the parent returns no view, fills the parent's view fields
 * after onViewCreated, links the two support texts to their click handlers and the security code
 * field to editedSecurity, and then calls onAfterViews. The listener is registered in onCreate
 * under this fragment's own notifier. onDestroyView nulls every bound field, so the parent may use
 * them only between view creation and destruction.
 */
package jp.fentaria.firecorps.ui.usr;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SecurityCodeFragment_
    extends SecurityCodeFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    /**
     * Class-keyed object store for getBean and putBean; a later put under the same class replaces
     * the earlier object.
     */
    private final Map<Class<?> , Object> beans_ = (new HashMap());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current while init_ registers the listener, then restores
        // the earlier notifier so later registrations are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // The parent's onCreate reads preferences and arguments but touches no views, so running
        // it before any view exists is fine.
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
        // fragment_security is inflated, not attached to container, only when the parent's
        // onCreateView returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_security, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, internalFindViewById returns null and the parent's view fields are null
        // until the next onViewChanged.
        contentView_ = null;
        SecurityCode = null;
        kiyakuText = null;
        roleText = null;
        AreaButton = null;
        CityButton = null;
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
        // onViewChanged is triggered only after the parent's onViewCreated has finished.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SecurityCodeFragment_.FragmentBuilder_ builder() {
        return new SecurityCodeFragment_.FragmentBuilder_();
    }

    public<T >T getBean(Class<T> name) {
        return ((T) beans_.get(name));
    }

    public<T >void putBean(Class<T> name, T bean) {
        beans_.put(name, bean);
    }

    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null when the id is absent from the layout; the casts assume the
        // layout uses these widget types.
        SecurityCode = hasViews.internalFindViewById(R.id.city_securitycode);
        kiyakuText = ((TextView) hasViews.internalFindViewById(R.id.kiyaku_text));
        roleText = ((TextView) hasViews.internalFindViewById(R.id.securitycode_role));
        AreaButton = ((Button) hasViews.internalFindViewById(R.id.securitycode_todoufuken));
        CityButton = ((Button) hasViews.internalFindViewById(R.id.securitycode_shikuchouson));
        supportPushText = ((TextView) hasViews.internalFindViewById(R.id.addarea_suppport_push));
        supportSuiriText = ((TextView) hasViews.internalFindViewById(R.id.addarea_suppport_suiri));
        enterButton = ((Button) hasViews.internalFindViewById(R.id.pickarea_enter));
        {
            TextView view = supportPushText;
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SecurityCodeFragment_.this.clickAddareaSupport();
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
                        SecurityCodeFragment_.this.clickSuiriSupport();
                    }

                }
                );
            }
        }
        {
            // The code field is looked up again to attach a watcher; only afterTextChanged acts,
            // calling editedSecurity after every change, including ones made with setText.
            TextView view = hasViews.internalFindViewById(R.id.city_securitycode);
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(final Editable s) {
                        SecurityCodeFragment_.this.editedSecurity();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                }
                );
            }
        }
        // Runs after all fields and listeners are set, so onAfterViews can write to the views it
        // fills from preferences.
        onAfterViews();
    }

    /**
     * Builder whose build() returns this subclass, so the view binding above is always present on
     * fragments it creates.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<SecurityCodeFragment_.FragmentBuilder_, SecurityCodeFragment>
    {


        @Override
        public SecurityCodeFragment build() {
            SecurityCodeFragment_ fragment_ = new SecurityCodeFragment_();
            // The collected args bundle becomes the fragment's arguments, which the parent reads
            // in onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
