/*
 * Wraps the whitelist entries; valid() only checks that the list is non-null, so an empty list
 * passes.
 */
package jp.fentaria.firecorps.model.group;

import java.util.ArrayList;
import java.util.List;

import jp.fentaria.firecorps.model.Model;

public class GroupWhiteListModel extends Model {

	public List<String> whitelist = new ArrayList<> ();

	@Override
	public boolean valid() {
		return whitelist != null;
	}
}
