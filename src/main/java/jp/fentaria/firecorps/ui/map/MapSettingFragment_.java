package jp.fentaria.firecorps.ui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates the layout, binds the eight switch fields, attaches click handlers and
 * then calls onAfterViews. Create it through builder() so this wiring is present.
 */
public final class MapSettingFragment_
        extends MapSettingFragment
        implements BeanHolder, HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?> , Object > beans_ = (new HashMap< Class<?> , Object >());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is installed only while init_ and super.onCreate run, so this fragment
        // registers on its own notifier. The previous one is put back afterwards so other
        // fragments being created are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
            "unchecked"
    })
    public <T extends View > T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why each lookup below
        // is checked for null.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass is kept. The layout is inflated only when the
        // superclass gives null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_mapsetting, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The fields are cleared once the view is gone, so no old views are held. Any switch
        // access after this point sees null.
        super.onDestroyView();
        contentView_ = null;
        boukaSuisou = null;
        shoukasen = null;
        shizenSuiri = null;
        hinanjo = null;
        bousaiSouko = null;
        aed = null;
        tsumesho = null;
        exclamation = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, after the view exists, so internalFindViewById can find the
        // switches.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MapSettingFragment_.FragmentBuilder_ builder() {
        return new MapSettingFragment_.FragmentBuilder_();
    }

    @SuppressWarnings({
            "unchecked"
    })
    public<T >T getBean(Class<T> beanClass) {
        return ((T) beans_.get(beanClass));
    }

    public<T >void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    /**
     * The fields are bound before the listeners and before onAfterViews, which reads all eight
     * switches. The layout must therefore contain all eight ids.
     */
    public void onViewChanged(HasViews hasViews) {
        boukaSuisou = ((Switch) hasViews.internalFindViewById(R.id.mapsetting_boukasuisou));
        shoukasen = ((Switch) hasViews.internalFindViewById(R.id.mapsetting_shoukasen));
        shizenSuiri = ((Switch) hasViews.internalFindViewById(R.id.mapsetting_shizenSuiri));
        hinanjo = ((Switch) hasViews.internalFindViewById(R.id.mapsetting_hinanjo));
        bousaiSouko = ((Switch) hasViews.internalFindViewById(R.id.mapsetting_bousaiSouko));
        aed = ((Switch) hasViews.internalFindViewById(R.id.mapsetting_aed));
        tsumesho = ((Switch) hasViews.internalFindViewById(R.id.mapsetting_tsumesho));
        exclamation = ((Switch) hasViews.internalFindViewById(R.id.mapsetting_exclamation));
        {
            // A view missing from the layout simply gets no click handler.
            View view = hasViews.internalFindViewById(R.id.mapsetting_boukasuisou);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MapSettingFragment_.this.clickBoukasuisou(view);
                    }

                }

                );
            }

        }
        {
            View view = hasViews.internalFindViewById(R.id.mapsetting_shoukasen);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MapSettingFragment_.this.clickShoukasen(view);
                    }

                }

                );
            }

        }
        {
            View view = hasViews.internalFindViewById(R.id.mapsetting_shizenSuiri);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MapSettingFragment_.this.clickShizensuiri(view);
                    }

                }

                );
            }

        }
        {
            View view = hasViews.internalFindViewById(R.id.mapsetting_hinanjo);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MapSettingFragment_.this.clickHinanjo(view);
                    }

                }

                );
            }

        }
        {
            View view = hasViews.internalFindViewById(R.id.mapsetting_bousaiSouko);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MapSettingFragment_.this.clickBousaisouko(view);
                    }

                }

                );
            }

        }
        {
            View view = hasViews.internalFindViewById(R.id.mapsetting_aed);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MapSettingFragment_.this.clickAED(view);
                    }

                }

                );
            }

        }
        {
            View view = hasViews.internalFindViewById(R.id.mapsetting_tsumesho);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MapSettingFragment_.this.clickTsumesho(view);
                    }

                }

                );
            }

        }
        {
            View view = hasViews.internalFindViewById(R.id.mapsetting_exclamation);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MapSettingFragment_.this.clickExclamation(view);
                    }

                }

                );
            }

        }
        // Called last, so every switch field is already set when the saved flags are applied.
        onAfterViews();
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<MapSettingFragment_.FragmentBuilder_, MapSettingFragment>
    {


        @Override
        public MapSettingFragment build() {
            // Arguments collected by the builder are attached before the fragment is returned.
            MapSettingFragment_ fragment_ = new MapSettingFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
