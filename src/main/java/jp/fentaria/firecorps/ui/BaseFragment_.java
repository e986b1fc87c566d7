/*
 * Subclass of BaseFragment that plugs it into the AndroidAnnotations view runtime. It keeps the
 * root view from onCreateView so views can be looked up by id, holds a per-instance bean map, and
 * fires its own OnViewChangedNotifier once the view exists. A nested builder creates instances
 * carrying an argument bundle.
 */
package jp.fentaria.firecorps.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BaseFragment_ extends BaseFragment
    implements HasViews, BeanHolder
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public BaseFragment_()
    {
    }

    public static FragmentBuilder_ builder()
    {
        return new FragmentBuilder_();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // replaceNotifier makes this instance's notifier current while init_ and the superclass
        // onCreate run, so any listener registered then attaches here; the previous notifier is
        // put back afterwards.
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
    }

    private void init_(Bundle bundle)
    {
    }

    public <T> T getBean(Class<T> class1)
    {
        // Returns null when no bean has been stored for the class.
        return (T)beans_.get(class1);
    }

    public <T> void putBean(Class<T> class1, T t1)
    {
        // One bean per class key; putting again replaces the earlier one.
        beans_.put(class1, t1);
    }

    public <T extends View> T internalFindViewById(int i)
    {
        View view = contentView_;
        // contentView_ is only set between onCreateView and onDestroyView, so lookups outside that
        // window give null.
        if(view == null)
            return null;
        else
            return (T)view.findViewById(i);
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        contentView_ = super.onCreateView(layoutinflater, viewgroup, bundle);
        return contentView_;
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        // Dropping the reference stops lookups from reaching a destroyed view.
        contentView_ = null;
    }

    public void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        // Listeners registered during onCreate run here, once the view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, BaseFragment>
    {

        public BaseFragment build()
        {
            BaseFragment_ basefragment_ = new BaseFragment_();
            // args is the bundle collected by the FragmentBuilder base class.
            basefragment_.setArguments(args);
            return basefragment_;
        }
    }


}
