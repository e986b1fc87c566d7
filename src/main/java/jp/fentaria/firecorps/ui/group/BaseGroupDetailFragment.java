/*
 * Gives group detail fragments access to the area, summary and detail held by the hosting
 * GroupDetailActivity, by casting getActivity() on each call. The area, summary and detail
 * accessors throw unless the fragment is attached to that activity. Each subclass must name its
 * own tab.
 */
package jp.fentaria.firecorps.ui.group;

import android.app.ActionBar;

import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.model.group.GroupDetailModel;
import jp.fentaria.firecorps.model.group.GroupSummaryModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.GroupDetailActivity;

abstract public class BaseGroupDetailFragment extends BaseFragment {

    protected Area getArea() {
        return ((GroupDetailActivity) getActivity()).getArea();
    }

    protected GroupSummaryModel getSummary() {
        return ((GroupDetailActivity) getActivity()).getSummary();
    }

    protected GroupDetailModel getDetail() {
        return ((GroupDetailActivity) getActivity()).getDetail();
    }

    protected GroupDetailActivity getDetailActivity() {
        return (GroupDetailActivity) getActivity();
    }

    /**
     * 自分に対応したグループタブを取得する。
     */
    abstract protected ActionBar.Tab getTab();

}
