/*
 * Adds view binding and lifecycle plumbing on top of ForgetPasswordFragment using the
 * androidannotations notifier. onCreate registers this fragment with its own
 * OnViewChangedNotifier, onViewCreated fires that notifier, and onViewChanged looks up views
 * inside the inflated contentView_. The bound email field gets a text watcher that re-checks the
 * address after every edit, and a nested builder creates instances with arguments.
 */
package jp.fentaria.firecorps.ui.frag;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ForgetPasswordFragment_ extends ForgetPasswordFragment
    implements HasViews, OnViewChangedListener, BeanHolder
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();

    public static ForgetPasswordFragment_.FragmentBuilder_ builder() {
        return new ForgetPasswordFragment_.FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Makes this instance's notifier current only while init_ and super.onCreate run, so the
        // registration in init_ goes to it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, so lookups made then yield null views.
        return ((contentView_ == null)?null:contentView_.<T>findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass takes precedence; fragment_forget_password is inflated
        // only when it returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_forget_password, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Dropping the field lets the destroyed view be released; it stays null until
        // onViewChanged binds the next view.
        editEmail = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        return((T) beans_.get(clazz));
    }

    @Override
    public <T> void putBean(Class<T> clazz, T t) {
        beans_.put(clazz, t);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The same id is fetched twice: once into the editEmail field and once as a TextView for
        // the watcher. If the layout lacks that id, both are null and no watcher is attached.
        editEmail = ((EditText) hasViews.internalFindViewById(R.id.input_emaile));
        TextView textview_ = ((TextView) hasViews.internalFindViewById(R.id.input_emaile));
        if (textview_!= null) {
            textview_.addTextChangedListener(new TextWatcher() {


                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every change, so the send button's enabled state tracks the
                    // current text.
                    ForgetPasswordFragment_.this.editedAddressCheck();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

            });
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ForgetPasswordFragment>
    {


        @Override
        public ForgetPasswordFragment build() {
            ForgetPasswordFragment_ fragment_ = new ForgetPasswordFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
