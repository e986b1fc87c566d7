/*
 * Carries one whitelist edit request: a group id, a keyword and an EditMode, valid only when all
 * three are set.
 */
package jp.fentaria.firecorps.model.group;

import jp.fentaria.firecorps.model.EditMode;
import jp.fentaria.firecorps.model.Model;

public class GroupWhiteListEditModel extends Model {
	public String groupId;
	public String keyword;
	public EditMode mode;

	@Override
	public boolean valid() {
		return !isEmpty (groupId) && !isEmpty (keyword) && mode != null;
	}
}
