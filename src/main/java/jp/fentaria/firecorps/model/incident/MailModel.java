/*
 * One announcement mail with a title, message and date, all required by valid(); date starts null,
 * so a fresh MailModel fails valid() until dated.
 */
package jp.fentaria.firecorps.model.incident;

import java.util.Date;

import jp.fentaria.firecorps.model.Model;

public class MailModel extends Model {

    public String title = "無題";
    public String message = "";
    public Date date;

    @Override
    public boolean valid() {

        if (isEmpty(title)
                || isEmpty(message)
                || date == null
                ) {
            return false;
        }

        return true;
    }

}
