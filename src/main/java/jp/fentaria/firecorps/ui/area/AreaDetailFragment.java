/*
 * Shows an area's support status for two features and the list of its tiku names read from
 * TikuDatabase. On resume, loadAreaData reads the names into the hand-off field loadedTikuNames
 * and then calls updateTikuListUI. That method moves them into tikuNames, which backs the adapter,
 * then attaches or refreshes the ListView and shows or hides the empty text. updateInfomationUI
 * runs from onAfterViews and shows either a link label or a possible/impossible string for each
 * feature. The two click handlers open the matching URL only when it is non-empty.
 */
package jp.fentaria.firecorps.ui.area;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.eaglesakura.lib.android.db.DBType;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.TikuDatabase;

/**
 * 地域詳細Fragment
 */
public class AreaDetailFragment extends AreaBaseFragment {

    /**
     * Null until the views are bound and again after the view is destroyed; updateTikuListUI
     * returns early while it is null but still takes over any loaded names.
     */
    ListView tikuList;

    TextView tikuEmptyText;

    List<String> tikuNames = new ArrayList<String>();

    /**
     * Volatile because loadAreaData writes it and updateTikuListUI reads it, and in the subclass
     * these run on a background thread and the UI thread.
     */
    volatile List<String> loadedTikuNames;

    /**
     * Every call reads the current tikuNames reference, so replacing that list and notifying is
     * enough to show new names.
     */
    private final BaseAdapter tikuAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.card_name, null);
            }

            AQuery $ = new AQuery(convertView);
            String name = tikuNames.get(position);
            $.id(R.id.name).text(name);

            return convertView;
        }

        @Override
        public Object getItem(int i) {
            return tikuNames.get(i);
        }

        @Override
        public int getCount() {
            return tikuNames.size();
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so ids are not stable across reloads.
            return i;
        }
    };

    void onAfterViews() {
        updateInfomationUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAreaData();
    }

    public void updateInfomationUI() {
        AQuery $ = new AQuery(getView());
        // When a URL exists, the label is link-styled with an empty href; the tap itself is
        // handled by clickSuiriSupport through the view's click listener.
        if (getArea().getSupportSuiriUrl() != null && !getArea().getSupportSuiriUrl().equals("")) {
            Spanned url = Html.fromHtml("<a href=''>対応状況の確認</a>");
            $.id(R.id.addarea_suppport_suiri).text(url);
        } else {
            $.id(R.id.addarea_suppport_suiri).text(getArea().isSupportSuiri() ? R.string.possibility : R.string.impossibility);
        }
        if (getArea().getPushSupportUrl() != null && !getArea().getPushSupportUrl().equals("")) {
            Spanned url = Html.fromHtml("<a href=''>対応状況の確認</a>");
            $.id(R.id.addarea_suppport_push).text(url);
        } else {
            $.id(R.id.addarea_suppport_push).text(getArea().isSupportPush() ? R.string.possibility : R.string.impossibility);
        }
    }

    void loadAreaData() {
        // Opened read-only for the area's shikuchouson id, and disposed right after the single
        // listTiku read.
        TikuDatabase db = new TikuDatabase(getActivity(), DBType.Read, getArea().getShikuchousonId());
        // The loaded names are handed over to the adapter's list when the UI is updated.
        loadedTikuNames = db.listTiku();
        db.dispose();

        updateTikuListUI();
    }

    void updateTikuListUI() {
        List<String> loaded = loadedTikuNames;
        if (loaded != null) {
            // For example, a load that yields [A, B] becomes tikuNames and the slot is cleared, so
            // a later call with no new load keeps showing [A, B].
            tikuNames = loaded;
            loadedTikuNames = null;
        }
        if (tikuList == null) {
            return;
        }
        // The adapter is attached only once; later loads notify it that the current list changed.
        if (tikuList.getAdapter() == null) {
            tikuList.setAdapter(tikuAdapter);
        } else {
            tikuAdapter.notifyDataSetChanged();
        }

        // tikuEmptyText is bound and cleared together with tikuList, so it is non-null whenever
        // this point is reached.
        if (tikuNames.isEmpty()) {
            tikuEmptyText.setVisibility(View.VISIBLE);
        } else {
            tikuEmptyText.setVisibility(View.GONE);
        }
    }

    protected void clickAddareaSupport() {
        // Does nothing when the URL is null or empty, which is the case where the label shows
        // plain possible/impossible text.
        if (getArea().getPushSupportUrl() != null && !getArea().getPushSupportUrl().equals("")) {
            Uri url = Uri.parse(getArea().getPushSupportUrl());
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        }
    }

    protected void clickSuiriSupport() {
        if (getArea().getSupportSuiriUrl() != null && !getArea().getSupportSuiriUrl().equals("")) {
            Uri url = Uri.parse(getArea().getSupportSuiriUrl());
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        }
    }
}
