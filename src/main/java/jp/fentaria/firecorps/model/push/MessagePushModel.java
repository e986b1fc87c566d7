/*
 * Push payload carrying text, valid only when the message is non-empty.
 */
package jp.fentaria.firecorps.model.push;

import jp.fentaria.firecorps.model.Model;

public class MessagePushModel extends Model {
    public String message;

    @Override
    public boolean valid() {
        return !isEmpty(message);
    }
}
