/*
 * Shows the mail held by the hosting ScheduleReplyActivity: once views exist, it fetches that mail
 * and hands it, with the root view, to ScheduleDetailFragment.updateMailView.
 */
package jp.fentaria.firecorps.ui.schedule.push;

import jp.fentaria.firecorps.model.incident.MailModel;
import jp.fentaria.firecorps.ui.BaseFragment;
import jp.fentaria.firecorps.ui.ScheduleReplyActivity;
import jp.fentaria.firecorps.ui.schedule.ScheduleDetailFragment;

public class PushMailFragment extends BaseFragment {

    MailModel mail;

    void onAfterViews() {
        mail = ((ScheduleReplyActivity) getActivity()).getMail();
        ScheduleDetailFragment.updateMailView(mail, getView());
    }
}
