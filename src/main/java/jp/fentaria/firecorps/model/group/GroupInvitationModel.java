/*
 * Builds the mail content for a group invitation. makeInvitation fills the title and body from the
 * sender and group names and ends the body with SCHEME_URI followed directly by the invitation id
 * as an app link. valid needs all three fields non-empty.
 */
package jp.fentaria.firecorps.model.group;

import jp.fentaria.firecorps.model.Model;

public class GroupInvitationModel extends Model {

    public static final String SCHEME_URI = "fcmegumi://";

    public String groupid;
    public String mail_title;
    public String mail_message;

    @Override
    public boolean valid() {
        if (isEmpty(groupid)) return false;
        if (isEmpty(mail_title)) return false;
        if (isEmpty(mail_message)) return false;
        return true;
    }

    public static GroupInvitationModel makeInvitation(final String groupid, final String invitationId
            , final String senderName, final String groupName) {
        GroupInvitationModel model = new GroupInvitationModel();
        model.groupid = groupid;
        // The names are inserted as given; a null argument appears as the text "null" because
        // String.format prints null that way.
        model.mail_title = String.format("[FIRECORPめ組] %sさんがあなたを%sへ招待しています", senderName, groupName);
        model.mail_message = String.format("%sさんがあなたを%sへ招待しています。\n\nこちらをクリックしてアプリを起動してください。\n%s%s"
                , senderName, groupName, SCHEME_URI, invitationId);
        return model;
    }
}
