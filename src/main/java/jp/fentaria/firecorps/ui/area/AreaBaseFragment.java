/*
 * Base for area fragments hosted by AreaDetailActivity; getArea casts the host, so any other host
 * activity fails with ClassCastException.
 */
package jp.fentaria.firecorps.ui.area;

import jp.fentaria.firecorps.db.area.Area;
import jp.fentaria.firecorps.ui.AreaDetailActivity;
import jp.fentaria.firecorps.ui.BaseFragment;

public class AreaBaseFragment extends BaseFragment {

    /**
     * ActivityからAreaの情報を取得する
     */
    protected Area getArea() {
        return  ((AreaDetailActivity) getActivity()).getArea();
    }

}
