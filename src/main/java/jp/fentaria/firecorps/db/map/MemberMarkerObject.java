/*
 * Shows a mission participant on the map. The marker starts at 0,0, and update() then sets its
 * marker type, icon and position from the user's info. Visibility depends on isLocationEnable,
 * which is false after escape() or when the last full update produced no position. Icon
 * descriptors are cached in a static map keyed by resource id and shared by all instances.
 */
package jp.fentaria.firecorps.db.map;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.incident.IncidentType;
import jp.fentaria.firecorps.model.incident.MissionUserInfomationModel;
import jp.fentaria.firecorps.model.map.MarkerColorType;
import jp.fentaria.firecorps.model.map.MarkerCreateType;
import jp.fentaria.firecorps.model.map.MarkerType;
import jp.fentaria.firecorps.ui.map.MapSettingFragment;

public class MemberMarkerObject extends MarkerObject {
	/**
	 * Turns each icon resource into a descriptor once across all members. Entries are never
	 * removed.
	 */
	static Map<Integer, BitmapDescriptor> descMap = new HashMap<>();
	MissionUserInfomationModel user;
	MarkerType type;

	/**
	 * Set by escape(). Cleared by show() and by an update that gets past both early returns.
	 */
	boolean escaped = false;
	boolean positionError = false;

	public MemberMarkerObject(Context context, Incident incident, MissionUserInfomationModel info) {
		// Placeholder position of 0,0 until the update call at the end of the constructor supplies
		// a real one.
		super(context, info.userId, 0, 0);
		user = info;

		type = MarkerType.GROUP_MEMBER;

		if( incident.isAnpi() ) {
			setIcon( R.drawable.map_ippanjin );
		}
		else if( info.message.contains("機関" ) ) {
			setIcon( R.drawable.map_kikan );
		}
		else {
			setIcon( R.drawable.map_human );
		}

		setTitle(info.name);

		// Runs before any marker exists, so only markerOpt is changed and a resolved position is
		// in place when setupMarker adds the marker.
		update( incident, info );
	}

	/**
	 * True only when the member is not escaped, the last update resolved a position, and the
	 * stored location is present, valid and not inaccurate.
	 */
	public boolean isLocationEnable() {

		if ( positionError ) return false;
		if ( escaped ) return false;

		return user != null
			&& user.loc != null
			&& user.loc.valid()
			&& !user.loc.inaccuracy;
	}

	public boolean isEscaped() { return escaped; }

	public void escape() {
		escaped = true;
		// The marker stays hidden until show() clears the flag.
		hide();
	}

	public void update( Incident incident, MissionUserInfomationModel info) {
		// The info is stored even when an early return follows, so getUserId and isLocationEnable
		// always see the latest info.
		user = info;

		// 位置が不正確な場合は更新しない
		if(info.loc != null && info.loc.inaccuracy)
		{
			return;
		}

		// 終了した火災事案のメンバーは更新しない
		if(incident.isFinished() && incident.getType().equals(IncidentType.Fire))
		{
			return;
		}

		// Null means no usable position. That sets positionError and hides an existing marker
		// below.
		LatLng latlng = MapSettingFragment.newLatlng(info.loc, info.modifiedGpsDate);
		positionError = (latlng == null);
		escaped = false;

		int iconId;
		if ( incident.getType() == IncidentType.Anpi ) {
			type = MarkerType.GROUP_MEMBER;

			iconId = R.drawable.map_ippanjin;

		} else {
			// A message containing the fixed text selects the GROUP_KIKAN_IN type and the kikan
			// icon. Anything else is an ordinary member.
			if(info.message.contains("機関" ) )
			{
				type = MarkerType.GROUP_KIKAN_IN;
				iconId = R.drawable.map_kikan;
			}
			else
			{
				type = MarkerType.GROUP_MEMBER;
				iconId = R.drawable.map_human;
			}
		}

		BitmapDescriptor desc = descMap.get(iconId);
		if ( desc == null ) {
			desc = BitmapDescriptorFactory.fromResource(iconId);
			descMap.put(iconId,desc);
		}

		markerOpt.icon( desc );

		// An existing marker is changed in place. Otherwise markerOpt carries the icon to
		// setupMarker.
		if (getMarker() != null) {
			getMarker().setIcon(desc);
		}

		if ( markerOpt != null && latlng != null ) {
			markerOpt.position( latlng );
		}

		// With no position, an existing marker is hidden and keeps its old position.
		if (getMarker() != null) {
			if ( latlng != null )
				getMarker().setPosition(new LatLng(info.loc.latitude, info.loc.longitude));
			else
				getMarker().setVisible( false );
		}
	}


	@Override
	public void show() {
		// The flag is cleared first, so calling show() after escape() makes the marker visible
		// again if its location is usable.
		escaped = false;
		if ( isLocationEnable() )
			super.show();
		else
			super.hide();
	}

	public String getUserId() {
		return user.userId;
	}

	@Override
	public MarkerType getType() {
		return type;
	}

	@Override
	public MarkerColorType getColorType() {
		return null;
	}

	@Override
	public MarkerCreateType getCreateType() {
		return null;
	}
}
