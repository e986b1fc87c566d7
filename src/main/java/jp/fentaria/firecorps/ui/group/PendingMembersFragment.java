/*
 * Lists users waiting to join the group and lets the viewer approve or refuse each one. onResume
 * converts the detail's pendings and passes them to updateUsers, which replaces the list and
 * installs a fresh adapter. A row tap, wired in the subclass, opens a dialog whose buttons call
 * acceptMember or kickUser; both use the same listener and retry shape as the other group screens,
 * and on success they ask the detail activity to reload the group data.
 */
package jp.fentaria.firecorps.ui.group;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.ProgressModelRequestListener;
import jp.fentaria.firecorps.api.RequestSave;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.error.ApiErrorModel;
import jp.fentaria.firecorps.model.user.UserDetailModel;
import jp.fentaria.firecorps.util.Util;

public class PendingMembersFragment extends BaseGroupDetailFragment {
    public static final String TAG = PendingMembersFragment.class.getSimpleName();

    /**
     * Bound by the subclass in onViewChanged and set back to null in onDestroyView.
     */
    TextView noPendingUsers;

    ListView list;

    /**
     * Starts as an empty list, not null, so the adapter and updateTabText have something to read
     * before the first update; updateUsers replaces the reference and does not copy it.
     */
    List<UserDetailModel> pendingUserList = new ArrayList<>();

    @Override
    protected ActionBar.Tab getTab() {
        // This fragment supplies no tab of its own.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no detail has loaded yet, the list is left as it was.
        if (getDetail() != null) {
            updateUsers(Util.convert(getDetail().pendings));
        }
    }

    void selectedUser(final UserDetailModel user) {
        AlertDialog.Builder builder = Util.newAlertBuilder(getActivity());
        // Three choices: the positive button approves, the neutral button refuses, and the
        // negative button only closes the dialog.
        builder.setMessage(String.format("%sの%sへの参加を承認しますか?", user.name, getDetail().name));
        builder.setPositiveButton("承認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                acceptMember(user, null);
            }
        });

        // A refusal uses kickGroupMember, the same server call that removes members.
        builder.setNeutralButton("拒否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                kickUser(user, null);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    void acceptMember(final UserDetailModel user, RequestSave save) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel result) {
                // After approval the detail activity reloads the group data with a null argument,
                // which refreshes the pending list.
                getDetailActivity().loadGroupDetailData(null);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError rawError) {
                acceptMember(user, save);
            }
        };
        listener.setRequest(getAPI().getAreaAPI().accesptGroupMember(listener, getSummary().uniqueId, user.userId)).showDialog();
    }

    void kickUser(final UserDetailModel user, RequestSave save) {
        ProgressModelRequestListener<VoidModel> listener = new ProgressModelRequestListener<VoidModel>(this, save) {
            @Override
            public void onSuccessResponse(VoidModel result) {
                toast(getString(R.string.groupdetail_kickuser, user.name), true);
                getDetailActivity().loadGroupDetailData(null);
            }

            @Override
            protected void onRetryStart(RequestSave save, ApiErrorModel error, VolleyError rawError) {
                kickUser(user, save);
            }
        };
        listener.setRequest(getAPI().getAreaAPI().kickGroupMember(listener, getSummary().uniqueId, user.userId)).showDialog();
    }

    /**
     * Sets the placeholder text visible only for an empty list. The adapter is rebuilt on every
     * call and reads pendingUserList when it draws, so rows follow whatever the field holds at
     * that moment.
     */
    public void updateUsers(List<UserDetailModel> users) {
        pendingUserList = users;
        if (pendingUserList.isEmpty()) {
            noPendingUsers.setVisibility(View.VISIBLE);
        } else {
            noPendingUsers.setVisibility(View.GONE);
        }

        list.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                // Rows are recycled: a new card_name view is inflated only when none is passed in,
                // then its name text is rewritten; for example, name "abc" and id "u1" show as
                // "abc (u1)".
                if (convertView == null) {
                    convertView = View.inflate(getActivity(), R.layout.card_name, null);
                }

                UserDetailModel user = pendingUserList.get(i);

                String name = String.format("%s (%s)", user.name, user.userId);
                new AQuery(convertView).id(R.id.name).text(name);
                return convertView;
            }

            @Override
            public Object getItem(int i) {
                return pendingUserList.get(i);
            }

            @Override
            public int getCount() {
                return pendingUserList.size();
            }

            @Override
            public long getItemId(int i) {
                // The position doubles as the item id.
                return i;
            }
        });
    }

    /**
     * Writes the pending count into the tab title, so the title shows 3 when three users are
     * waiting.
     */
    public void updateTabText() {
        getTab().setText(String.format("未承認(%d)", pendingUserList.size()));
    }
}
