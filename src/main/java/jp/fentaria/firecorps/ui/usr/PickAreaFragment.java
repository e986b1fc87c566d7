/*
 * Lets a new or existing user pick a prefecture, then a city from a list fetched through the map
 * API, and then a role. Each pick goes out to CodePickActivity and comes back through
 * resultTodoufukenSelected or resultShikuchousonSelected, which store the choice and refresh the
 * support labels. onUserInputed recomputes the city and role in postData and decides whether the
 * complete button is enabled. For a city with authorizedSupported, the role buttons call
 * RoleSecritycode, which asks the user API whether a security code is active; if it is, store
 * saves the choices in SharedPreferences and opens the security-code screen. onNextButtonClicked
 * asks for confirmation before user creation starts.
 */
package jp.fentaria.firecorps.ui.usr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.game.util.GameUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.db.AreaDatabase;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.SecurityCodeModel;
import jp.fentaria.firecorps.model.area.AddAreaRequestModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.user.UserMakeRequestModel;
import jp.fentaria.firecorps.model.user.UserPostType;
import jp.fentaria.firecorps.ui.AddAreaActivity;
import jp.fentaria.firecorps.ui.CodePickActivity;
import jp.fentaria.firecorps.ui.area.AddAreaSecurityFragment;
import jp.fentaria.firecorps.util.Util;

/**
 * 地域入力フラグメント
 */
public class PickAreaFragment extends BaseNewUserFragment {
    //-------------------------------------------------------
    // Arguments
    // {{{
    public static final String ARG_IS_MAKEUSERMODE = "ARG_IS_MAKEUSERMODE";

    public static final String TAG = PickAreaFragment.class.getSimpleName();

    // }}}
    //-------------------------------------------------------
    // Request Code
    // {{{

    static final int REQUEST_SELECT_TODOUFUKEN = 12547;
    /**
     * Request code for the city pick; the prefecture pick uses the code declared just above, and
     * the result code identifies which picker answered.
     */
    static final int REQUEST_SELECT_SHIKUCHOUSON = 12548;

    protected Button pickTocoufukenButton;
    protected Button pickShikuchousonButton;
    protected TextView supportPushText;
    protected TextView supportSuiriText;
    /**
     * Reassigned from getCompleteButton on every onUserInputed call; RoleSecritycode reads this
     * cached reference and may find it null.
     */
    Button enterButton;

    /**
     * Role label chosen by RoleSecritycode from the number a role button passes; store saves it.
     */
    String RoleType;

    protected RadioGroup selectGroup;
    // }}}
    //-------------------------------------------------------
    // Auth Field
    // {{{
    protected String selectedTodoufukenId;
    /**
     * True once a city has been picked, and reset to false when the prefecture changes.
     */
    protected Boolean shikuchousonSelected;
    protected MapCodeModel selectedShikuchouson;
    protected SecurityCodeModel security;
    protected SharedPreferences pref;
    protected SecurityCodeModel SecurityCode;

    /**
     * City list from the last successful fetch; the city picker is filled from it.
     */
    protected MapCodeModel[] shikuchousonList;

    /**
     * Carries the chosen city id and role: role buttons set postType, onUserInputed sets
     * shikuchousonId, and its valid() result can enable the complete button.
     */
    protected AddAreaRequestModel postData = new AddAreaRequestModel();
    // }}}

    //-------------------------------------------------------
    // Lifecycle
    // {{{

    public PickAreaFragment()  {
        // An empty bundle means the fragment has arguments even when it is created without any.
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is boxed and would start as null; setting it here keeps the unboxing in
        // onUserInputed and the role buttons from throwing.
        shikuchousonSelected = false;
    }

    protected void onAfterViews()  {
        // Any radio change recomputes the complete button; the direct call below sets its first
        // state once the views exist.
        selectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onUserInputed();
            }
        });

        onUserInputed();
    }



    protected void clickTodoufukenButton() {
        MapCodeModel[] todoufukenList = MapCodeModel.getTodoufukenCodes();

        Intent intent = CodePickActivity.newPickIntent(getActivity(), todoufukenList);
        // The pick comes back with REQUEST_SELECT_TODOUFUKEN, and resultTodoufukenSelected reads
        // it.
        startActivityForResult(intent, REQUEST_SELECT_TODOUFUKEN);
    }


    protected void resultTodoufukenSelected(int result, Intent data)  {
        // A cancelled pick or a missing intent leaves the previous choice unchanged.
        if (result == Activity.RESULT_OK && data != null) {
            selectedTodoufukenId = CodePickActivity.getSelectedCode(data);
            // The old city is dropped before the new list is fetched; the fetch also clears
            // selectedShikuchouson when it succeeds.
            shikuchousonSelected = false;

            updateShikuchousonList(null);

            // Both support labels fall back to the not-selected text until a city is picked again.
            supportPushText.setText(R.string.notselect);
            supportSuiriText.setText(R.string.notselect);
        }
    }

    protected void updateShikuchousonList(RequestSave save) {
        // save is null on the first call; when a retry starts, the listener hands back its
        // RequestSave and the method issues the request again with it.
        ProgressModelRequestListener<MapCodeModel[]> request_listener = new ProgressModelRequestListener<MapCodeModel[]>(this, save) {
            @Override
            public void onSuccessResponse(MapCodeModel[] response) {
                // The prefecture button label changes only after the city list arrives, so a
                // failed fetch keeps the old label.
                pickTocoufukenButton.setText(AreaDatabase.toTodoufukenNameFromTodoufukenId(selectedTodoufukenId));
                shikuchousonList = response;
                selectedShikuchouson = null;
                pickShikuchousonButton.setText(R.string.pickarea_selectshikuchouson);
                pickShikuchousonButton.setEnabled(true);
                onUserInputed();
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError error1) {
                updateShikuchousonList(save);
            }
        };
        request_listener.setMessage(getString(R.string.usermake_getshikuchouson));
        // Fetches the cities of selectedTodoufukenId and shows a progress dialog with the message
        // set above.
        request_listener.setRequest(getAPI().getMapAPI().getShikuchousonList(request_listener, selectedTodoufukenId)).showDialog();
    }

    protected void clickShikuchousonButton() {

        // Uses the list from the last fetch; onUserInputed keeps this button disabled until a
        // prefecture is chosen.
        Intent intent = CodePickActivity.newPickIntent(getActivity(), shikuchousonList);
        startActivityForResult(intent, REQUEST_SELECT_SHIKUCHOUSON);
    }

    protected void resultShikuchousonSelected(int result, Intent data)  {
        if (result == Activity.RESULT_OK && data != null) {
            // Builds a fresh model from the picker's extras rather than looking the city up in
            // shikuchousonList.
            selectedShikuchouson = new MapCodeModel();
            selectedShikuchouson.id = CodePickActivity.getSelectedCode(data);
            selectedShikuchouson.name = CodePickActivity.getSelectedTitle(data);

            selectedShikuchouson.pushSupported = CodePickActivity.isPushSupported(data);
            selectedShikuchouson.suiriSupported = CodePickActivity.isSuiriSupported(data);
            selectedShikuchouson.authorizedSupported = CodePickActivity.isAuthSupported(data);

            selectedShikuchouson.pushSupportUrl = CodePickActivity.getPushSupportedUrl(data);
            selectedShikuchouson.suiriSupportUrl = CodePickActivity.getSuiriSupportedUrl(data);

            pickShikuchousonButton.setText(selectedShikuchouson.name);
            shikuchousonSelected = true;

            // Runs before the labels are set below; it fills postData.shikuchousonId and updates
            // the button state for the new city.
            onUserInputed();


            if (selectedShikuchouson.pushSupported) {
                supportPushText.setText(R.string.possibility);
            } else {
                supportPushText.setText(R.string.impossibility);
            }

            if (selectedShikuchouson.suiriSupported) {
                supportSuiriText.setText(R.string.possibility);
            } else {
                supportSuiriText.setText(R.string.impossibility);
            }

            // A non-empty support URL replaces the yes/no text with link-styled text. For example,
            // pushSupported true with an empty URL shows the possibility text, while a non-empty
            // URL shows the link, and tapping it goes through clickAddareaSupport.
            if(selectedShikuchouson.pushSupportUrl!=null && !selectedShikuchouson.pushSupportUrl.equals("")){
                Spanned pushtext = Html.fromHtml("<a href=''>対応状況の確認</a>");
                supportPushText.setText(pushtext);
            }

            if(selectedShikuchouson.suiriSupportUrl!=null && !selectedShikuchouson.suiriSupportUrl.equals("")){
                Spanned suiritext = Html.fromHtml("<a href=''>対応状況の確認</a>");
                supportSuiriText.setText(suiritext);
            }

            // Saves the label texts exactly as displayed, so a city with a support URL stores the
            // link text rather than the yes/no text; the keys come from preference_ary at index 8
            // for push and 7 for suiri.
            pref = getActivity().getPreferences(0);
            {
                SharedPreferences.Editor e = pref.edit();
                int supportPushIndex = 8;
                int supportSuiriIndex = 7;
                String push = getResources().getStringArray(R.array.preference_ary)[supportPushIndex];
                e.putString(push, supportPushText.getText().toString());
                String suiri = getResources().getStringArray(R.array.preference_ary)[supportSuiriIndex];
                e.putString(suiri, supportSuiriText.getText().toString());
                e.commit();
            }

        }
    }

    protected void clickShouboudanButton() {
        // Each of the four role buttons sets postType and recomputes the button; for a picked city
        // with authorizedSupported it then asks for a security code, passing "0" to "3" according
        // to the role.
        postData.postType = UserPostType.SHOUBOUDAN;
        onUserInputed();

        if(shikuchousonSelected) {
            if (selectedShikuchouson .authorizedSupported != true){
            }else {
                RoleSecritycode("0");
            }
        }
    }

    protected void clickJichitaiButton() {
        postData.postType = UserPostType.COMMUNITY_STAFF;
        onUserInputed();

        if(shikuchousonSelected) {
            if (selectedShikuchouson .authorizedSupported != true){
            }else {
                RoleSecritycode("1");
            }
        }
    }

    protected void clickKakusyuDantaiButton() {
        postData.postType = UserPostType.VARIOUS_STAFF;
        onUserInputed();

        if(shikuchousonSelected) {
            if (selectedShikuchouson .authorizedSupported != true){
            }else {
                RoleSecritycode("2");
            }
        }
    }

    protected void clickShouboushokuinButton() {
        postData.postType = UserPostType.FIRESTATION_STAFF;
        onUserInputed();

        if(shikuchousonSelected) {
            if (selectedShikuchouson .authorizedSupported != true){
            }else {
                RoleSecritycode("3");
            }
        }
    }

    protected void clickOtherButton() {
        // OTHER never triggers the security-code lookup; for an authorized city it is the only
        // role whose button is decided by valid() alone.
        postData.postType = UserPostType.OTHER;
        onUserInputed();
    }

    protected void clickAddareaSupport()
    {
        // The browser opens only when a picked city has a non-empty URL; otherwise the tap does
        // nothing.
        if(selectedShikuchouson!=null && selectedShikuchouson.pushSupportUrl!=null && !selectedShikuchouson.pushSupportUrl.equals("")){
            Uri uri = Uri.parse(selectedShikuchouson.pushSupportUrl);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    protected void clickSuiriSupport()
    {
        if(selectedShikuchouson!=null && selectedShikuchouson.suiriSupportUrl!=null && !selectedShikuchouson.suiriSupportUrl.equals("")){
            Uri uri = Uri.parse(selectedShikuchouson.suiriSupportUrl);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    //-------------------------------------------------------
    // Utilities
    // {{{

    protected void onUserInputed() {
        // Recomputed on every call, so it stays null until a city is picked.
        postData.shikuchousonId = null;
        if (selectedShikuchouson != null) {
            postData.shikuchousonId = selectedShikuchouson.id;
        }
        try {
            // Copies the city, role and an empty security code onto the request from
            // getUserMakeRequest; this local postData hides the field, so the values are read from
            // this.postData, and any exception is ignored so the button state below is still
            // updated.
            UserMakeRequestModel postData = getUserMakeRequest();

            postData.shikuchousonId = this.postData.shikuchousonId;
            postData.postType = this.postData.postType;
            postData.securityCode = "";
        } catch (Exception e) {
        }

        pickShikuchousonButton.setEnabled(!GameUtil.isEmpty(selectedTodoufukenId));

        // Until a city is picked, the complete button is disabled.
        enterButton = getCompleteButton();
        // Example: with a city picked and authorizedSupported true, SHOUBOUDAN disables the button
        // and OTHER uses valid(); with a city that is not authorized, valid() decides; with no
        // city, the button is disabled.
        if(shikuchousonSelected) {
            // Relies on selectedShikuchouson being set whenever the flag is true, as
            // resultShikuchousonSelected sets both together.
            if (selectedShikuchouson.authorizedSupported) {
                if(postData.postType!=UserPostType.OTHER){
                    if (enterButton!=null){
                        enterButton.setEnabled(false);
                    }
                }else {
                    if (enterButton!=null) {
                        enterButton.setEnabled(postData.valid());
                    }
                }
            } else {
                if (enterButton!=null) {
                    enterButton.setEnabled(postData.valid());
                }
            }
        } else {
            if (enterButton!=null) {
                enterButton.setEnabled(false);
            }
        }
    }

    protected void RoleSecritycode(final String number){

        // number picks the role label below; a retry calls this method again with the same number.
        ProgressModelRequestListener<SecurityCodeModel> SecurityCode = new ProgressModelRequestListener<SecurityCodeModel>(this, null) {
            @Override
            public void onSuccessResponse(SecurityCodeModel response) {
                security=response;


                if(number=="0")
                {
                    RoleType="消防団員";
                }
                else if(number=="1")
                {
                    RoleType="自治体職員";
                }
                else if(number=="2")
                {
                    RoleType="各種団体";
                }
                else if(number=="3")
                {
                    RoleType="消防職員";
                }





                // Active code: the button is disabled, hidden unless the setting stored under
                // preference_ary index 6 equals NEWUSER, and store runs; inactive code: the button
                // is enabled.
                if (security.isSecurityActive) {

                    if (enterButton!=null) {

                        enterButton.setEnabled( false );

                        pref = getActivity().getPreferences(0);
                        String NEWUSER = "NEWUSER";

                        int SETTINGSTAT = 6;
                        String Setting = getResources().getStringArray(R.array.preference_ary)[SETTINGSTAT];
                        // Defaults to an empty string, so a missing setting counts as not NEWUSER
                        // and the button is hidden.
                        Setting = pref.getString(Setting,"");

                        if(!NEWUSER.equals(Setting)){
                            enterButton.setVisibility(View.GONE);
                        }
                    }

                    // Runs even when enterButton is null.
                    store();

                } else {

                    if (enterButton!=null) {
                        enterButton.setEnabled( true );
                    }
                }
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError error1) {
                RoleSecritycode(number);
            }
        };

        // Queries with postData's city and role, which the role button sets through onUserInputed
        // just before calling this method.
        SecurityCode.setRequest(getAPI().getUserAPI().securitycodeget(SecurityCode, postData.shikuchousonId, postData.postType)).showDialog();
    }


    private void  store(){

        String todoufkenName = AreaDatabase.toTodoufukenNameFromTodoufukenId(selectedTodoufukenId);

        pref = getActivity().getPreferences(0);
        {
            SharedPreferences.Editor e = pref.edit();

            int Shikuchouson = 1;
            int ROLE = 2;
            int Area = 4;



            // preference_ary indices 0, 1, 2 and 4 give the keys for the prefecture name, city
            // name, role label and city id.
            String todofuken = getResources().getStringArray(R.array.preference_ary)[0];
            e.putString( todofuken ,todoufkenName);
            String shiku = getResources().getStringArray(R.array.preference_ary)[Shikuchouson];
            e.putString( shiku, selectedShikuchouson.name);
            String role = getResources().getStringArray(R.array.preference_ary)[ ROLE ];
            e.putString( role, RoleType);
            String SHIKUCD = getResources().getStringArray(R.array.preference_ary)[Area];
            e.putString(SHIKUCD, postData.shikuchousonId);
            e.commit();

            String NEWUSER = "NEWUSER";
            int SETTINGSTAT = 6;
            String Setting = getResources().getStringArray(R.array.preference_ary)[SETTINGSTAT];

            Setting = pref.getString(Setting,"");
            // A new user gets SecurityCodeFragment through the new-user activity; otherwise the
            // host must be an AddAreaActivity, or the cast throws, and it receives
            // AddAreaSecurityFragment. Both fragments get the two support URLs.
            if (NEWUSER.equals(Setting)) {
                getNewUserActivity().pushNewFragment(SecurityCodeFragment.class, selectedShikuchouson.pushSupportUrl, selectedShikuchouson.suiriSupportUrl);
            }else {
                AddAreaActivity  authActivity = (AddAreaActivity) getActivity();
                authActivity.pushAddFragment(AddAreaSecurityFragment.class,selectedShikuchouson.pushSupportUrl, selectedShikuchouson.suiriSupportUrl);
            }
        }
    }



    // }}}
    //-------------------------------------------------------
    // Events
    // {{{

    @Override
    public void onNextButtonClicked() {
        // Only the positive button starts user creation, passing null; the negative button just
        // dismisses the dialog.
        AlertDialog.Builder bu = Util.newAlertBuilder(getActivity());
        bu.setMessage(R.string.usermake_checkmessage);
        bu.setPositiveButton(R.string.usermake_check_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getNewUserActivity().startCreateUser(null);
            }
        });
        bu.setNegativeButton(R.string.usermake_check_cancel,null);
        bu.show();
    }
}
