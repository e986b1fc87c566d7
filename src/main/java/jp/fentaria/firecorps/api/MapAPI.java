package jp.fentaria.firecorps.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.eaglesakura.lib.android.game.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.api.request.ModelRequest;
import jp.fentaria.firecorps.api.request.ModelResponseListener;
import jp.fentaria.firecorps.db.Setting;
import jp.fentaria.firecorps.model.EditMode;
import jp.fentaria.firecorps.model.MapCodeModel;
import jp.fentaria.firecorps.model.VoidModel;
import jp.fentaria.firecorps.model.map.MarkerColorType;
import jp.fentaria.firecorps.model.map.MarkerEditModel;
import jp.fentaria.firecorps.model.map.MarkerKindModel;
import jp.fentaria.firecorps.model.map.MarkerObjectModel;
import jp.fentaria.firecorps.model.map.MarkerType;
import jp.fentaria.firecorps.model.map.google.GoogleGeocodingResultModel;
import jp.fentaria.firecorps.util.JSON;

import junit.framework.Assert;

/**
 * 地図表示に関わるAPI群
 */
public class MapAPI extends BaseAPI {

	public MapAPI(Context context, Setting setting) {
		super(context, setting);
	}

	/**
	 * マップマーカーの一覧を取得する。
	 *
	 * @param listener
	 * @param geoHash
	 * @return
	 */
	public ModelRequest<MarkerObjectModel[]> getMapMarkers(ModelResponseListener<MarkerObjectModel[]> listener, List<String> geoHash) {
		// An empty list fails the assertion with AssertionFailedError before anything is queued.
		Assert.assertFalse(geoHash.isEmpty());

		Map<String, String> args = newArgumetns();
		String string = "";
		// The hashes are joined with commas in list order: ["a","b","c"] gives "a,b,c", and a
		// single hash gets no comma.
		Iterator<String> itr = geoHash.iterator();
		while (itr.hasNext()) {
			string += itr.next();
			if(itr.hasNext()) {
				string += ",";
			}
		}
		args.put("geohashs", string);

		ModelRequest<MarkerObjectModel[]> req = new ModelRequest<MarkerObjectModel[]>(this, MarkerObjectModel[].class, GET, getApiURL("1/mapcolormarkers", args), listener);
		getApiRequests().add(req);
		return req;
	}

	/**
	 * 指定した都道府県の市区町村リストを取得する。
	 * @return
	 */
	public ModelRequest<MapCodeModel[]> getShikuchousonList(ModelResponseListener<MapCodeModel[]> listener, String todoufu_ken) {
		// A plain new map behaves the same as newArgumetns().
		Map<String, String> args = new HashMap<>();
		args.put("todoufuken_code", todoufu_ken);

		ModelRequest<MapCodeModel[]> req = new ModelRequest<MapCodeModel[]>(this, MapCodeModel[].class, GET, getApiURL("1/shikuchousonlist", args), listener);
		getApiRequests().add(req);
		return req;
	}

	/**
	 * 地図上にマーカーを追加する。
	 * @return
	 */
	public ModelRequest<MarkerObjectModel> addMarker(ModelResponseListener<MarkerObjectModel> listener, String shikuchousonId, double latitude, double longitude, MarkerType type, MarkerColorType color) {
		// Only position, shikuchousonId, type, colour and the ADD mode are set, so uniqueId stays
		// unset for a new marker.
		MarkerEditModel edit = new MarkerEditModel();
		edit.latitude = latitude;
		edit.longitude = longitude;
		edit.shikuchousonId = shikuchousonId;
		edit.type = type;
		edit.markerColorType = color;
		edit.mode = EditMode.ADD;

		// The server's reply to the edit is parsed as a single MarkerObjectModel.
		ModelRequest<MarkerObjectModel> req = new ModelRequest<MarkerObjectModel>(this, MarkerObjectModel.class, POST, getApiURL("1/suiriEdit"), listener);
		req.setPostModel(edit);
		getApiRequests().add(req);
		return req;
	}

	/**
	 * マーカーを削除する。
	 * @param listener
	 * @param uniqueId
	 * @return
	 */
	public ModelRequest<VoidModel> deleteMarker(ModelResponseListener<VoidModel> listener, String uniqueId) {
		// A delete carries only the marker's uniqueId and the DELETE mode, with no position.
		MarkerEditModel edit = new MarkerEditModel();
		edit.uniqueId = uniqueId;
		edit.mode = EditMode.DELETE;

		ModelRequest<VoidModel> req = new ModelRequest<VoidModel>(this, VoidModel.class, POST, getApiURL("1/suiriEdit"), listener);
		req.setPostModel(edit);
		getApiRequests().add(req);
		return req;
	}

	/**
	 * 地名検索を行う。
	 * @param listener
	 * @param address
	 * @return
	 */
	public ModelRequest<GoogleGeocodingResultModel> getLocation(ModelResponseListener<GoogleGeocodingResultModel> listener, String address) {
		Map<String, String> args = new HashMap<>();
		// The address is encoded here because getApiURL joins values unescaped. If encoding
		// throws, the request goes out without an address argument.
		try {
			args.put("address", URLEncoder.encode(address, "UTF-8"));
		} catch (Exception e) {

		}

		args.put("language", "ja");
		args.put("key", context.getString(R.string.geocode_key));

		// getApiURL uses the resource URL as is when it starts with "http", and otherwise prefixes
		// the API base URL.
		ModelRequest<GoogleGeocodingResultModel> req = new ModelRequest<GoogleGeocodingResultModel>(this, GoogleGeocodingResultModel.class, GET, getApiURL(context.getString(R.string.geocode_url), args), listener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return new HashMap<>();
			}

			@Override
			protected com.android.volley.Response<GoogleGeocodingResultModel> parseNetworkResponse(NetworkResponse response) {
				// The raw response bytes are handed to exportResp before any parsing.
				exportResp(getContext(), response.data, null);

				try {
					GoogleGeocodingResultModel result = JSON.decode(new ByteArrayInputStream(response.data), GoogleGeocodingResultModel.class);

					// A null result and a result that fails valid() both produce the "Model is
					// null" error, and the raw body is logged.
					if (result != null && result.valid()) {
						return Response.success(result, getCacheEntry());
					}
					LogUtil.log("Model is null... :: resp[" + new String(response.data) + "]");
					return Response.error(new VolleyError("Model is null"));
				} catch (Exception e) {
					LogUtil.log(e);
					// JSONのパースに失敗
					return Response.error(new VolleyError("Unknown Error"));
				}
			}
		};
		getApiRequests().add(req);
		return req;
	}

	/**
	 * 水利一覧を取得する。
	 * @return
	 */
	public ModelRequest<MarkerKindModel[]> getSuiriList(ModelResponseListener<MarkerKindModel[]> listener, String shikuchousonId) {
		Map<String, String> args = new HashMap<>();
		args.put("shikuchousonId", shikuchousonId);

		// The response is the list of marker kinds for the given shikuchousonId.
		ModelRequest<MarkerKindModel[]> req = new ModelRequest<MarkerKindModel[]>(this, MarkerKindModel[].class, GET, getApiURL("1/suiriList", args), listener);
		getApiRequests().add(req);
		return req;
	}
}
