/*
 * Wraps an incident as a map marker whose icon and reported MarkerType depend on whether the
 * incident is finished and whether it is a training incident. It also draws filled alert circles
 * around the marker's position. Every circle added to a GoogleMap is kept in a list. clearCircles
 * takes them off the map. restoreCircle redraws them on a given map by copying each stored
 * circle's settings, then discards the old ones.
 */
package jp.fentaria.firecorps.db.map;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.db.incident.Incident;
import jp.fentaria.firecorps.model.incident.AlertCircleModel;
import jp.fentaria.firecorps.model.incident.IncidentStatus;
import jp.fentaria.firecorps.model.incident.MissionModel;
import jp.fentaria.firecorps.model.map.MarkerColorType;
import jp.fentaria.firecorps.model.map.MarkerCreateType;
import jp.fentaria.firecorps.model.map.MarkerType;

public class FirePoint extends MarkerObject {

	/**
	 * Read on every call, so getType and getStatus follow the incident's current state even though
	 * the icon is fixed at construction.
	 */
	final Incident incident;
	/**
	 * Circles this point has put on the map. Only setupDangerZone, clearCircles and restoreCircle
	 * change this list.
	 */
	final ArrayList<Circle> circles = new ArrayList<>();

	public FirePoint(Context context, Incident incident, double latitude, double longitude) {
		super(context, incident.getUniqueId(), latitude, longitude);
		this.incident = incident;

		// Icon is chosen once here: finished training gives the tinkatraining icon, finished
		// otherwise tinka, open training firetraining, open otherwise fire.
		if (incident.isFinished()) {
			if (incident.isTraining()) {
				setIcon(R.drawable.map_incident_tinkatraining);
			} else {
				setIcon(R.drawable.map_incident_tinka);
			}
		} else {
			if (incident.isTraining()) {
				setIcon(R.drawable.map_incident_firetraining);
			} else {
				setIcon(R.drawable.map_incident_fire);
			}
		}
	}

	public IncidentStatus getStatus() {
		return incident.getStatus();
	}

	@Override
	public MarkerType getType() {
		// Finished is tested before training, so a finished training incident reports
		// KASAI_FINISHED rather than KASAI_KUNREN.
		if(incident.isFinished()) {
			return MarkerType.KASAI_FINISHED;
		} else if (incident.isTraining()) {
			return MarkerType.KASAI_KUNREN;
		} else {
			return MarkerType.KASAI_FIRE;
		}
	}

	@Override
	public MarkerColorType getColorType() {
		// No colour or creator variant. MarkerObject's icon tables hold no KASAI types, so any
		// lookup through them for this marker gives NOT_FOUND.
		return null;
	}

	@Override
	public MarkerCreateType getCreateType() {
		return null;
	}

	public void setupDangerZone( MissionModel mission, GoogleMap mMap ) {

		// Centre comes from the marker options, so it is the position given to the constructor.
		LatLng fp = new LatLng( getLatitude(), getLongitude() );
		// Earlier circles are removed first, so calling this again replaces the zone instead of
		// stacking duplicates. An empty alertArea list leaves no circles at all.
		clearCircles();

		for( AlertCircleModel alertArea : mission.alertArea ) {

			CircleOptions opt = new CircleOptions();
			opt.center( fp );
			// Each alert area supplies its own alpha and RGB channels, which Color.argb packs into
			// one int, each in the 0 to 255 range.
			opt.fillColor( Color.argb( alertArea.a, alertArea.r, alertArea.g, alertArea.b ) );
			// CircleOptions takes the radius in metres.
			opt.radius( alertArea.radius );
			// Fill only, with no visible outline.
			opt.strokeColor( Color.TRANSPARENT );

			Circle circle = mMap.addCircle( opt );
			circles.add( circle );
		}
	}

	/** 再ロード時の為で、マップにセットしたサークルを一時破棄 */
	public void clearCircles() {
		for( Circle circle : circles ) {
			circle.remove();
		}
		circles.clear();
	}

	/** マップの再ロード時の為で、サークルの再設定 */
	public void restoreCircle(GoogleMap mMap) {
		// New circles are built before clearCircles runs, because their centre, colours and radius
		// are read from the old circle objects.
		ArrayList<Circle> list = new ArrayList<>(  );
		for( Circle circle : circles ) {

			// circle add
			CircleOptions opt = new CircleOptions();
			opt.center( circle.getCenter() );
			opt.fillColor( circle.getFillColor() );
			opt.radius( circle.getRadius() );
			opt.strokeColor( circle.getStrokeColor() );

			Circle c = mMap.addCircle( opt );
			list.add( c );
		}

		// Removes the old circle objects from their map and empties the list, then the copies
		// drawn on mMap take their place.
		clearCircles();
		circles.addAll( list );
	}
}
