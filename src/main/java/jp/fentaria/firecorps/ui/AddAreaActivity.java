/*
 * Screen for adding a municipality to the user's area list. The layout is set by the
 * AddAreaActivity_ subclass, and its container R.id.fragment_pickarea first holds the picker
 * fragment. pushAddFragment swaps that container's content for a new fragment of the given class.
 * One overload gives the new fragment two URL strings as arguments. AcitivityFinish lets a hosted
 * fragment close the screen.
 */
package jp.fentaria.firecorps.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.ui.usr.BaseNewUserFragment;
import jp.fentaria.firecorps.ui.usr.PickAreaFragment;
import jp.fentaria.firecorps.util.Util;

/**
 * 所属市区町村の追加画面
 */
public class AddAreaActivity extends BaseActivity {
    /**
     * Looks up whatever fragment is in the container and casts it. This returns the picker only
     * while pushAddFragment has not replaced it with another class.
     */
    PickAreaFragment getPickAreaFragment() {
        return (PickAreaFragment) getFragmentManager().findFragmentById(R.id.fragment_pickarea);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sets the title. The layout and view binding happen in AddAreaActivity_ after this
        // returns.
        setActionbarTitle(android.R.drawable.ic_menu_preferences, "所属市区町村を追加");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    static final String TAG_USERINPUT_FRAGMENT = "TAG_USERINPUT_FRAGMENT";


    public void pushAddFragment(Class<? extends BaseNewUserFragment> cls) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        Fragment newFragment = Util.newFragment(cls);
        // replace removes the fragment currently in the container. commit schedules the change, so
        // the new fragment is not attached yet when this method returns.
        ft.replace(R.id.fragment_pickarea, newFragment);
        ft.commit();
    }

    public void pushAddFragment(Class<? extends BaseNewUserFragment> cls, String pushSupportUrl, String suiriSupportUrl) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        Fragment newFragment = Util.newFragment(cls);
        Bundle args = new Bundle();
        // The new fragment reads these two keys from getArguments(). Either value may be null and
        // is stored as given.
        args.putString("suiriSupportUrl", suiriSupportUrl);
        args.putString("pushSupportUrl", pushSupportUrl);
        newFragment.setArguments(args);
        ft.replace(R.id.fragment_pickarea, newFragment);
        ft.commit();
    }

    /**
     * Public wrapper around finish() so code that holds this activity, such as a hosted fragment,
     * can close it.
     */
    public void AcitivityFinish() {
        finish();
    }

}
