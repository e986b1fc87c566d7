/*
 * A marker whose type, colour and creator are fixed at construction and returned unchanged.
 * MarkerObject.createInstance creates it with an icon already looked up from the colour table.
 */
package jp.fentaria.firecorps.db.map;

import android.content.Context;

import jp.fentaria.firecorps.model.map.MarkerColorType;
import jp.fentaria.firecorps.model.map.MarkerCreateType;
import jp.fentaria.firecorps.model.map.MarkerType;

import junit.framework.Assert;

public class SimpleMarkerObject extends MarkerObject {

	MarkerType type;
	MarkerColorType colorType;
	MarkerCreateType createType;

	public SimpleMarkerObject(Context context, String uniqueId, int iconResId, String name,
							  MarkerType type, MarkerColorType colorType, MarkerCreateType createType, double latitude, double longitude) {
		super(context, uniqueId, latitude, longitude);

		this.type = type;
		this.colorType = colorType;
		this.createType = createType;

		// JUnit's Assert throws when the icon id is 0 or the name is null, so construction fails
		// instead of producing a marker without an icon or a title.
		Assert.assertTrue(iconResId != 0);
		Assert.assertNotNull(name);

		setIcon(iconResId);
		setTitle(name);
	}

	@Override
	public MarkerType getType() {
		return type;
	}

	@Override
	public MarkerColorType getColorType() {
		return colorType;
	}

	@Override
	public MarkerCreateType getCreateType() {
		return createType;
	}
}
