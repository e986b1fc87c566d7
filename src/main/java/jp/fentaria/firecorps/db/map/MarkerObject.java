/*
 * Base for map markers. It holds a MarkerOptions with a centred anchor, position, title and
 * snippet, plus an icon resource id, and adds the Marker to a GoogleMap at most once until
 * remove() clears it. Two static tables map a MarkerType to drawables, one keyed by colour and one
 * by creator. getMarkerColorIcon and getMarkerCreateIcon read these tables and return 0 when
 * nothing matches. createInstance uses the colour table to build a SimpleMarkerObject. Subclasses
 * report type, colour and creator through the abstract getters, which setupEditMarker feeds into
 * the creator lookup. Geohash and geofence are both derived from the same stored position.
 */
package jp.fentaria.firecorps.db.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.map.MarkerColorType;
import jp.fentaria.firecorps.model.map.MarkerCreateType;
import jp.fentaria.firecorps.model.map.MarkerType;
import jp.fentaria.firecorps.ui.map.GeohashGroup;

public abstract class MarkerObject {

	/**
	 * Per marker type, the drawable for each colour variant. It is filled once in the static
	 * block: eight types, each with BASE, BLUE, GREEN, RED and PURPLE.
	 */
	static final HashMap<MarkerType, HashMap<MarkerColorType, Integer>> MARKER_ICON_MAP = new HashMap<>();
	/**
	 * Per marker type, the drawable for each creator. OTHER and ADMIN_USER share one drawable.
	 * OWNER has no entry here because getMarkerCreateIcon sends it to the colour table.
	 */
	static final HashMap<MarkerType, HashMap<MarkerCreateType, Integer>> MARKER_CREATE_ICON_MAP = new HashMap<>();

	static {
		{
			HashMap<MarkerColorType, Integer> map = new HashMap<>();
			map.put( MarkerColorType.BASE, R.drawable.map_boukasuisou );
			map.put( MarkerColorType.BLUE, R.drawable.map_boukasuisou_blue );
			map.put( MarkerColorType.GREEN, R.drawable.map_boukasuisou_green );
			map.put( MarkerColorType.RED, R.drawable.map_boukasuisou_red );
			map.put( MarkerColorType.PURPLE, R.drawable.map_boukasuisou_v2 );
			MARKER_ICON_MAP.put( MarkerType.BOUKA_SUISOU, map );
		}
		{
			HashMap<MarkerColorType, Integer> map = new HashMap<>();
			map.put( MarkerColorType.BASE, R.drawable.map_shoukasen );
			map.put( MarkerColorType.BLUE, R.drawable.map_shoukasen_blue );
			map.put( MarkerColorType.GREEN, R.drawable.map_shoukasen_green );
			map.put( MarkerColorType.RED, R.drawable.map_shoukasen_red );
			map.put( MarkerColorType.PURPLE, R.drawable.map_shoukasen_v2 );
			MARKER_ICON_MAP.put( MarkerType.SHOUKASEN, map );
		}
		{
			HashMap<MarkerColorType, Integer> map = new HashMap<>();
			map.put( MarkerColorType.BASE, R.drawable.map_shizensuiri );
			map.put( MarkerColorType.BLUE, R.drawable.map_shizensuiri_blue );
			map.put( MarkerColorType.GREEN, R.drawable.map_shizensuiri_green );
			map.put( MarkerColorType.RED, R.drawable.map_shizensuiri_red );
			map.put( MarkerColorType.PURPLE, R.drawable.map_shizensuiri_v2 );
			MARKER_ICON_MAP.put( MarkerType.SHIZEN_SUIRI, map );
		}
		{
			HashMap<MarkerColorType, Integer> map = new HashMap<>();
			map.put( MarkerColorType.BASE, R.drawable.map_hinanjo );
			map.put( MarkerColorType.BLUE, R.drawable.map_hinanjo_blue );
			map.put( MarkerColorType.GREEN, R.drawable.map_hinanjo_green );
			map.put( MarkerColorType.RED, R.drawable.map_hinanjo_red );
			map.put( MarkerColorType.PURPLE, R.drawable.map_hinanjo_v2 );
			MARKER_ICON_MAP.put( MarkerType.HINAN_JO, map );
		}
		{
			HashMap<MarkerColorType, Integer> map = new HashMap<>();
			map.put( MarkerColorType.BASE, R.drawable.map_bousaisouko );
			map.put( MarkerColorType.BLUE, R.drawable.map_bousaisouko_blue );
			map.put( MarkerColorType.GREEN, R.drawable.map_bousaisouko_green );
			map.put( MarkerColorType.RED, R.drawable.map_bousaisouko_red );
			map.put( MarkerColorType.PURPLE, R.drawable.map_bousaisouko_v2 );
			MARKER_ICON_MAP.put( MarkerType.BOUSAI_SOUKO, map );
		}
		{
			HashMap<MarkerColorType, Integer> map = new HashMap<>();
			map.put( MarkerColorType.BASE, R.drawable.map_aed );
			map.put( MarkerColorType.BLUE, R.drawable.map_aed_blue );
			map.put( MarkerColorType.GREEN, R.drawable.map_aed_green );
			map.put( MarkerColorType.RED, R.drawable.map_aed_red );
			map.put( MarkerColorType.PURPLE, R.drawable.map_aed_v2 );
			MARKER_ICON_MAP.put( MarkerType.AED, map );
		}
		{
			HashMap<MarkerColorType, Integer> map = new HashMap<>();
			map.put( MarkerColorType.BASE, R.drawable.map_tsumesho );
			map.put( MarkerColorType.BLUE, R.drawable.map_tsumesho_blue );
			map.put( MarkerColorType.GREEN, R.drawable.map_tsumesho_green );
			map.put( MarkerColorType.RED, R.drawable.map_tsumesho_red );
			map.put( MarkerColorType.PURPLE, R.drawable.map_tsumesho_v2 );
			MARKER_ICON_MAP.put( MarkerType.TUMESHO, map );
		}
		{
			HashMap<MarkerColorType, Integer> map = new HashMap<>();
			map.put( MarkerColorType.BASE, R.drawable.map_enclamation );
			map.put( MarkerColorType.BLUE, R.drawable.map_enclamation_blue );
			map.put( MarkerColorType.GREEN, R.drawable.map_enclamation_green );
			map.put( MarkerColorType.RED, R.drawable.map_enclamation_red );
			map.put( MarkerColorType.PURPLE, R.drawable.map_enclamation_v2 );
			MARKER_ICON_MAP.put( MarkerType.OTHER, map );
		}

		// 作成者によるアイコンタイプ
		{
			HashMap<MarkerCreateType, Integer> map = new HashMap<>();
			map.put( MarkerCreateType.OTHER, R.drawable.map_boukasuisou_other );
			map.put( MarkerCreateType.ADMIN_USER, R.drawable.map_boukasuisou_other );
			MARKER_CREATE_ICON_MAP.put( MarkerType.BOUKA_SUISOU, map );
		}
		{
			HashMap<MarkerCreateType, Integer> map = new HashMap<>();
			map.put( MarkerCreateType.OTHER, R.drawable.map_shoukasen_other );
			map.put( MarkerCreateType.ADMIN_USER, R.drawable.map_shoukasen_other );
			MARKER_CREATE_ICON_MAP.put( MarkerType.SHOUKASEN, map );
		}
		{
			HashMap<MarkerCreateType, Integer> map = new HashMap<>();
			map.put( MarkerCreateType.OTHER, R.drawable.map_shizensuiri_other );
			map.put( MarkerCreateType.ADMIN_USER, R.drawable.map_shizensuiri_other );
			MARKER_CREATE_ICON_MAP.put( MarkerType.SHIZEN_SUIRI, map );
		}
		{
			HashMap<MarkerCreateType, Integer> map = new HashMap<>();
			map.put( MarkerCreateType.OTHER, R.drawable.map_hinanjo_other );
			map.put( MarkerCreateType.ADMIN_USER, R.drawable.map_hinanjo_other );
			MARKER_CREATE_ICON_MAP.put( MarkerType.HINAN_JO, map );
		}
		{
			HashMap<MarkerCreateType, Integer> map = new HashMap<>();
			map.put( MarkerCreateType.OTHER, R.drawable.map_bousaisouko_other );
			map.put( MarkerCreateType.ADMIN_USER, R.drawable.map_bousaisouko_other );
			MARKER_CREATE_ICON_MAP.put( MarkerType.BOUSAI_SOUKO, map );
		}
		{
			HashMap<MarkerCreateType, Integer> map = new HashMap<>();
			map.put( MarkerCreateType.OTHER, R.drawable.map_aed_other );
			map.put( MarkerCreateType.ADMIN_USER, R.drawable.map_aed_other );
			MARKER_CREATE_ICON_MAP.put( MarkerType.AED, map );
		}
		{
			HashMap<MarkerCreateType, Integer> map = new HashMap<>();
			map.put( MarkerCreateType.OTHER, R.drawable.map_tsumesho_other );
			map.put( MarkerCreateType.ADMIN_USER, R.drawable.map_tsumesho_other );
			MARKER_CREATE_ICON_MAP.put( MarkerType.TUMESHO, map );
		}
		{
			HashMap<MarkerCreateType, Integer> map = new HashMap<>();
			map.put( MarkerCreateType.OTHER, R.drawable.map_enclamation_other );
			map.put( MarkerCreateType.ADMIN_USER, R.drawable.map_enclamation_other );
			MARKER_CREATE_ICON_MAP.put( MarkerType.OTHER, map );
		}
	}

	public abstract MarkerType getType();

	public abstract MarkerColorType getColorType();

	public abstract MarkerCreateType getCreateType();

	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * Zero marks "no icon". Android resource ids are never 0, so it cannot clash with a real
	 * drawable.
	 */
	private static final int NOT_FOUND = 0;

	protected final Context context;
	protected final MarkerOptions markerOpt;
	/**
	 * Null until setupMarker or setupEditMarker adds the marker, and again after remove(). show
	 * and hide do nothing while it is null.
	 */
	private Marker marker = null;
	private final String uniqueId;

	/**
	 * While this is NOT_FOUND, setupMarker leaves the options' icon alone, so the map's default or
	 * a previously set icon is used.
	 */
	private int iconDrawableId = NOT_FOUND;

	MarkerObject(Context context, String uniqueId, double latitude, double longitude) {
		// Keeps the application context, so a marker held longer than the calling screen keeps no
		// reference to that screen.
		this.context = context.getApplicationContext();
		this.markerOpt = new MarkerOptions();

		// Anchors the icon's centre on the position, instead of the default bottom-centre.
		markerOpt.anchor(0.5f, 0.5f);
		markerOpt.position(new LatLng(latitude, longitude));
		this.uniqueId = uniqueId;
	}

	/**
	 * Only records the id. The bitmap is decoded in setupMarker, so calling this after the marker
	 * exists does not change the marker on screen.
	 */
	public void setIcon(int iconResId) {
		iconDrawableId = iconResId;
	}

	public void setSnippet(int resId) {
		markerOpt.snippet(context.getString(resId));
	}

	public void setSnippet(String text) {
		markerOpt.snippet(text);
	}

	public void setTitle(int resId) {
		markerOpt.title(context.getString(resId));
	}

	public void setTitle(String text) {
		markerOpt.title(text);
	}

	public String getTitle() {
		return markerOpt.getTitle();
	}

	public MarkerOptions getMarkerOption() {
		return markerOpt;
	}

	/**
	 * Does nothing once a marker exists, so repeated calls add no duplicates. Call remove() first
	 * to rebuild the marker.
	 */
	public void setupMarker(GoogleMap mMap, Resources res) {

		if (marker == null) {

			if (iconDrawableId != NOT_FOUND) {
				markerOpt.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(res, iconDrawableId)));
			}

			// The marker takes the options as they are now. Title, snippet and icon must be set
			// before this call, because later setters only change markerOpt.
			marker = mMap.addMarker(getMarkerOption());
		}
	}

	public void setupEditMarker(GoogleMap mMap, Resources res) {
		if (marker == null) {

			// Uses the creator table instead of iconDrawableId. For example, SHOUKASEN with
			// createType OTHER gives map_shoukasen_other, while OWNER falls through to the colour
			// icon. If the lookup returns NOT_FOUND, markerOpt keeps whatever icon it already had.
			int createIcon = getMarkerCreateIcon( getType(), getColorType(), getCreateType() );
			if ( createIcon != NOT_FOUND) {
				markerOpt.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(res, createIcon)));
			}

			marker = mMap.addMarker(getMarkerOption());
		}
	}

	public Marker getMarker() {
		return marker;
	}

	/**
	 * Read from the options, so this is the last position stored in markerOpt, not the position of
	 * the Marker on the map.
	 */
	public double getLatitude() {
		return markerOpt.getPosition().latitude;
	}

	public double getLongitude() {
		return markerOpt.getPosition().longitude;
	}

	public void show() {
		if (marker != null) {
			marker.setVisible(true);
		}
	}

	public void hide() {
		if (marker != null) {
			marker.setVisible(false);
		}
	}

	/**
	 * Clears the reference so that a later setupMarker or setupEditMarker adds a fresh marker.
	 */
	public void remove() {
		if (marker != null) {
			marker.remove();
			marker = null;
		}
	}

	public String getGeohash() {
		return GeohashGroup.toGeohash(getLatitude(), getLongitude());
	}

	public Geofence createGeofence(Context context, float distanceRangeMeter) {
		Geofence.Builder builder = new Geofence.Builder();
		// Uses uniqueId as the request id, so a geofence event can be matched back to this marker.
		// The radius is in metres.
		builder.setRequestId(uniqueId);
		builder.setCircularRegion(markerOpt.getPosition().latitude, markerOpt.getPosition().longitude, distanceRangeMeter);

		//	失効日時。ー１なら失効しない
		builder.setExpirationDuration(-1);

		// Geofence.GEOFENCE_TRANSITION_ENTER 入る、に入ったら通知
		// Geofence.GEOFENCE_TRANSITION_EXIT 出たら通知
		builder.setTransitionTypes( Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT );

		return builder.build();
	}

	/**
	 * Throws an Error, not an Exception, when the type and colour pair has no icon. For example, a
	 * KASAI type or a null colour ends here.
	 */
	public static MarkerObject createInstance(Context context, String uniqueId, MarkerType type, MarkerColorType colorType, MarkerCreateType createType,  String name, double latitude, double longitude) {

		int icon = getMarkerColorIcon(type, colorType);
		if ( icon == NOT_FOUND ) {
			throw new Error( "not impl type :: " + type.name() );
		}

		return new SimpleMarkerObject(context, uniqueId, icon, name, type, colorType, createType, latitude, longitude);
	}

	/**
	 * Two-level lookup that returns 0 when either the type or the colour is missing. For example,
	 * AED with RED gives map_aed_red, and GROUP_MEMBER gives 0.
	 */
	public static int getMarkerColorIcon(MarkerType type, MarkerColorType colorType )
	{
		Map<MarkerColorType, Integer> map = MARKER_ICON_MAP.get( type );
		if ( map != null ) {
			Integer icon = map.get(colorType);
			return icon != null ? icon : NOT_FOUND;

		} else {
			return NOT_FOUND;
		}
	}

	public static int getMarkerCreateIcon(MarkerType type, MarkerColorType colorType, MarkerCreateType createType ) {

		// Owner-created markers look like ordinary coloured ones. Any other creator gets the
		// single _other icon for the type, whatever the colour.
		if ( createType == MarkerCreateType.OWNER ) {
			return getMarkerColorIcon( type, colorType );
		}

		Map<MarkerCreateType, Integer> map = MARKER_CREATE_ICON_MAP.get( type );

		if ( map != null ) {
			Integer icon = map.get(createType);
			return icon != null ? icon : NOT_FOUND;

		} else {
			return NOT_FOUND;
		}

	}

}
