package jp.fentaria.firecorps.ui.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 地図の中心が属するジオハッシュと、その周囲8マスを管理する
 * <p/>
 * Cells are standard base-32 geohashes of {@link #PRECISION} characters, one precision for every
 * caller (the markers' database key and the map's lookups). At 6 characters a cell is about
 * 0.0055 degrees of latitude by 0.011 of longitude, so the centre cell and its eight neighbours
 * cover the 0.005 degree window in which markers are shown.
 * <p/>
 * onUpdateLocation runs on the UI thread and allGeohash on a background thread, so the state is
 * read and replaced under this object's lock.
 */
public class GeohashGroup {

    /** ジオハッシュの文字数 */
    public static final int PRECISION = 6;

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    /** Bits per coordinate: longitude takes the first of each pair, so it gets the odd one. */
    private static final int LNG_BITS = (PRECISION * 5 + 1) / 2;
    private static final int LAT_BITS = PRECISION * 5 / 2;

    /** 中心のジオハッシュが変わった際の通達 */
    public interface GeohashGroupListener {
        void onGeohashChanged(GeohashGroup group);
    }

    /** 中心のジオハッシュ。位置が未設定の間はnull */
    private String centerGeohash = null;

    /** 中心と隣接するジオハッシュ。先頭が中心 */
    private List<String> geohashs = Collections.emptyList();

    /**
     * 緯度経度をジオハッシュに変換する
     */
    public static String toGeohash(double latitude, double longitude) {
        return encode(cellIndex(latitude, -90, 90, LAT_BITS), cellIndex(longitude, -180, 180, LNG_BITS));
    }

    /**
     * 位置の更新を行う
     * <p/>
     * The listener is called, on the calling thread, only when the centre cell changed or force is
     * set. It is called after the new cells are in place.
     */
    public void onUpdateLocation(double latitude, double longitude, boolean force, GeohashGroupListener listener) {
        long latIndex = cellIndex(latitude, -90, 90, LAT_BITS);
        long lngIndex = cellIndex(longitude, -180, 180, LNG_BITS);
        String center = encode(latIndex, lngIndex);

        synchronized (this) {
            if (!force && center.equals(centerGeohash)) {
                return;
            }
            centerGeohash = center;
            geohashs = around(latIndex, lngIndex);
        }

        if (listener != null) {
            listener.onGeohashChanged(this);
        }
    }

    /** @return 中心のジオハッシュ。位置が未設定の場合はnull */
    public synchronized String getCenterGeohash() {
        return centerGeohash;
    }

    /** @return 中心か隣接マスのジオハッシュであればtrue */
    public synchronized boolean hasGeohash(String geohash) {
        return geohashs.contains(geohash);
    }

    /**
     * @return 中心と隣接8マスのジオハッシュ。呼び出し毎に新しいリストを返すため、変更して良い
     */
    public synchronized List<String> allGeohash() {
        return new ArrayList<>(geohashs);
    }

    /**
     * The centre first, then its neighbours. Longitude wraps at 180 degrees; rows past a pole do
     * not exist, so a cell at a pole has fewer neighbours.
     */
    private static List<String> around(long latIndex, long lngIndex) {
        List<String> result = new ArrayList<>();
        result.add(encode(latIndex, lngIndex));
        for (int dLat = -1; dLat <= 1; dLat++) {
            for (int dLng = -1; dLng <= 1; dLng++) {
                long lat = latIndex + dLat;
                if ((dLat == 0 && dLng == 0) || lat < 0 || lat >= (1L << LAT_BITS)) {
                    continue;
                }
                long lng = Math.floorMod(lngIndex + dLng, 1L << LNG_BITS);
                result.add(encode(lat, lng));
            }
        }
        return result;
    }

    /**
     * Halves the range once per bit, taking the upper half when the value is at or above the
     * middle; the bits read as a number give the cell's row or column.
     */
    private static long cellIndex(double value, double min, double max, int bits) {
        long index = 0;
        for (int i = 0; i < bits; i++) {
            double mid = (min + max) / 2;
            index <<= 1;
            if (value >= mid) {
                index |= 1;
                min = mid;
            } else {
                max = mid;
            }
        }
        return index;
    }

    /** Interleaves the bits, longitude first, and writes them five to a character. */
    private static String encode(long latIndex, long lngIndex) {
        StringBuilder result = new StringBuilder(PRECISION);
        int lngBit = LNG_BITS;
        int latBit = LAT_BITS;
        int value = 0;
        for (int i = 0; i < PRECISION * 5; i++) {
            long bit = (i % 2 == 0) ? (lngIndex >> --lngBit) : (latIndex >> --latBit);
            value = (value << 1) | (int) (bit & 1);
            if (i % 5 == 4) {
                result.append(BASE32.charAt(value));
                value = 0;
            }
        }
        return result.toString();
    }
}
