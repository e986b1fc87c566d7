/*
 * Shows one mail taken from the host, which must be an IncidentReplyActivity, drawing it into this
 * fragment's view with IncidentDetailFragment.updateMailView once that view exists.
 */
package jp.fentaria.firecorps.ui.incident.push;

import jp.fentaria.firecorps.model.incident.MailModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.IncidentReplyActivity;
import jp.fentaria.firecorps.ui.incident.IncidentDetailFragment;

public class PushMailFragment extends BaseFragment {


    /**
     * これから表示するメールを掴む
     */
    MailModel mail;

    void onAfterViews() {
        mail = ((IncidentReplyActivity) getActivity()).getMail();
        IncidentDetailFragment.updateMailView(mail, getView());
    }

}
