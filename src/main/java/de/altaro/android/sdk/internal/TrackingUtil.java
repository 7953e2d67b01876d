/*
 * Keeps pending tracking payloads in plain maps keyed by the first send time as decimal text. Each
 * value pairs the JSON payload (first) with the last send time (second), both in epoch
 * milliseconds. Helpers add entries up to a capacity, drop entries more than an hour past their
 * first send, pick and restamp entries unsent for five minutes, merge, remove confirmed ids, and
 * save or restore the map as three parallel JSON arrays. Most return new maps; addNewTrack fills
 * and returns the one it is given.
 */
package de.altaro.android.sdk.internal;

import android.util.Pair;

import de.dalrelor.logger.Level;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingUtil {


    public static final long TIME_TO_REMOVE_TRACKING = 1000 * 60 * 60; //in ms - 1h
    public static final long TIME_TO_RESEND_TRACKING = 1000 * 60 * 5; //in ms - 5min

    public static boolean isOlder(long time, long distance, long thanTime) {
        // The test is strict: with time 0 and distance 300000, thanTime 300001 gives true but
        // 300000 gives false.
        if (time + distance < thanTime) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isToOld(long time, long thanTime) {
        return isOlder(time, TIME_TO_REMOVE_TRACKING, thanTime);
    }

    public static boolean toResend(Map<String,Pair<String,String>> tracks, long firstSendTime, long thanTime) {
        // A missing entry gives a last send time of 0, so it counts as due once thanTime passes
        // 300000.
        long lastSendTime = getLastSendTime(tracks, firstSendTime);

        return isOlder(lastSendTime, TIME_TO_RESEND_TRACKING, thanTime);
    }

    public static long getLastSendTime(Map<String,Pair<String,String>> tracks,  long firstSendTime) {
        Pair<String, String> trackMapAndLastSend = tracks.get(String.valueOf(firstSendTime));
        // The stored second value must be a decimal long, otherwise Long.valueOf throws
        // NumberFormatException.
        return trackMapAndLastSend == null ? 0 : Long.valueOf(trackMapAndLastSend.second);
    }

    public static String getJsonTrack(Map<String, Pair<String,String>> tracks, long firstSendTime) {
        return getJsonTrack(tracks, String.valueOf(firstSendTime));
    }

    public static String getJsonTrack(Map<String, Pair<String,String>> tracks, String firstRequestId) {
        // The id is parsed and turned back into text, so "0042" looks up key "42" and a
        // non-numeric id looks up "0". An absent entry gives "".
        long firstSendTime = getRequestId(firstRequestId, 0);
        Pair<String, String> trackMapAndLastSend = tracks.get(String.valueOf(firstSendTime));
        return trackMapAndLastSend == null ? "" : trackMapAndLastSend.first;
    }

    public static Map<String,Pair<String,String>> addNewTrack(Map<String,Pair<String,String>> pendingTracks, String newTracks,  String onReqestIdTime, int maxTracksCapacity) {
        // The check looks at size alone, so once the map holds maxTracksCapacity entries any new
        // payload is dropped with a debug log, even one for an existing key.
        if (pendingTracks.size() < maxTracksCapacity) {
            // The request id also serves as the first last-send time, so a new entry becomes due
            // for resend five minutes after that id.
            pendingTracks.put(onReqestIdTime, new Pair<>(newTracks, onReqestIdTime));
        } else {
            LogUtil.log(Level.DEBUG, "flushTracking has to much pending tracks. Max is: " + maxTracksCapacity);
        }

        return pendingTracks;
    }

    public static long getRequestId(String s, long defaultValue) {
        long result = defaultValue;
        if (s != null) {
            try {
                result = Long.parseLong(s);
            } catch (NumberFormatException ignored) {}
        }

        return result;
    }


    public static Map<String,Pair<String,String>> getOnlyActual(Map<String, Pair<String, String>> tracks, long currTime) {
        Map<String, Pair<String,String>> result = new HashMap<>();
        for (String firstRequestId : tracks.keySet()) {
            // A key that does not parse counts as sent at time 0, so it is dropped once currTime
            // is past one hour.
            long firstSendTime = getRequestId(firstRequestId, 0);
            if (!isToOld(firstSendTime, currTime)) {
                result.put(firstRequestId, tracks.get(firstRequestId));
            }
        }

        return result;
    }


    public static Map<String, Pair<String,String>> updatedToResend(Map<String,Pair<String, String>> tracks, long currTime) {
        Map<String,Pair<String,String>> result = getTracksToResend(tracks, currTime);

        // For example, an entry last sent at 1000 with currTime 400000 is due (1000 + 300000 <
        // 400000) and comes back with last send "400000". Entries not due are left out, so callers
        // merge the result back with updatePending.
        return updateResendTimeToCurrent(result, currTime);
    }


    public static Map<String,Pair<String, String>> getTracksToResend(Map<String,Pair<String,String>> tracks, long currTime) {
        Map<String,Pair<String, String>> result = new HashMap<>();
        for (String firstRequestId : tracks.keySet()) {
            long firstSendTime = getRequestId(firstRequestId, 0);
            if (toResend(tracks, firstSendTime, currTime)) {
                result.put(firstRequestId, tracks.get(firstRequestId));
            }
        }

        return result;
    }

    public static Map<String, Pair<String,String>> updateResendTimeToCurrent(Map<String,Pair<String, String>> tracks, long currTime) {
        Map<String,Pair<String,String>> result = new HashMap<>();
        for (String firstRequestId : tracks.keySet()) {
            long firstSendTime = getRequestId(firstRequestId, 0);
            String jsonTrack = getJsonTrack(tracks, firstSendTime);
            // The key is parsed again through getJsonTrack, so a key that is not a plain decimal
            // number gets an empty payload.
            Pair resultTrack = new Pair<>(jsonTrack, String.valueOf(currTime));
            result.put(firstRequestId, resultTrack);
        }

        return result;
    }

    public static Map<String,Pair<String,String>> updatePending(Map<String,Pair<String,String>> allTracks, Map<String,Pair<String,String>> updatedTracks) {
        // Entries in updatedTracks replace those with the same key, and all other entries of
        // allTracks are kept.
        Map<String,Pair<String,String>> result = new HashMap<>(allTracks);
        for (String key : updatedTracks.keySet()) {
            result.put(key, updatedTracks.get(key));
        }

        return result;
    }


    public static long currentTime() {
        Calendar cal = Calendar.getInstance();

        return cal.getTimeInMillis();
    }

    public static String getRequestIdFromHeader(HttpUriRequest httpUriRequest) {
        // Stays empty when the request has no Date header or its first value is null.
        // MyPassHttpChannel writes the request timestamp into this header.
        String result = new String();
        Header[] headers = httpUriRequest.getHeaders("Date");
        if (headers != null && headers.length > 0 && headers[0].getValue() != null) {
            result = String.valueOf(headers[0].getValue());
        }

        return result;
    }

    public static Map<String,Pair<String,String>> removeTracking(Map<String,Pair<String,String>> tracks, String requestId) {
        Map<String,Pair<String,String>> result = new HashMap<>(tracks);
        // Removes from a copy, so an unknown id leaves the result equal to the input and logs
        // nothing.
        if (result.remove(requestId) != null) {
            LogUtil.log(Level.DEBUG, "Pending tracking removed. Request id: " + requestId + " confirmed.");
        }

        return result;
    }


    //***************************** SAVE AND RESTORE ITEMS *********************************//

    public static Map<String, Pair<String, String>> getMapFromJSON(JSONObject o, String pendingTrackMap) throws JSONException {
        // Keys are read from pendingTrackMap, pair firsts from pendingTrackMap + "PairKey" and
        // pair seconds from pendingTrackMap + "PairVal". A parse error is only logged. A missing
        // array or unequal lengths give an empty map, and each element becomes its toString text.
        Map<String, Pair<String, String>> map = new HashMap<>();

        List<String> mapKeys = null;
        List<String> mapPairKeys = null;
        List<String> mapPairValues = null;
        try {
            if (o.has(pendingTrackMap)) {
                mapKeys = getListFromJSONArray(o.getJSONArray(pendingTrackMap));
            }

            if (o.has(getJsonMapPairKey(pendingTrackMap))) {
                mapPairKeys = getListFromJSONArray(o.getJSONArray(getJsonMapPairKey(pendingTrackMap)));
            }

            if (o.has(getJsonMapPairValue(pendingTrackMap))) {
                mapPairValues = getListFromJSONArray(o.getJSONArray(getJsonMapPairValue(pendingTrackMap)));
            }
        } catch (JSONException e) {
            LogUtil.log(Level.DEBUG, "Wrong parsing json pending array" + e.getLocalizedMessage());
        }

        if (mapKeys != null && mapPairKeys != null && mapPairValues != null) {
            int mapSize = mapKeys.size();
            if (mapPairKeys.size() == mapSize && mapPairValues.size() == mapSize) {
                for(int i=0; i<mapSize; i++) {
                    map.put(mapKeys.get(i), new Pair<>(mapPairKeys.get(i), mapPairValues.get(i)));
                }
            }
        }

        return map;
    }

    private static String getJsonMapPairValue(String pendingTrackMap) {
        return pendingTrackMap + "PairVal";
    }

    private static String getJsonMapPairKey(String pendingTrackMap) {
        return pendingTrackMap + "PairKey";
    }

    public static void putMapToJson(JSONObject o, Map<String, Pair<String, String>> map, String mapName) throws JSONException {
        List<String> mapKeys = new ArrayList<>(map.size());
        List<String> mapPairKeys = new ArrayList<>(map.size());
        List<String> mapPairValues = new ArrayList<>(map.size());

        // One pass fills all three lists, so index i in each array belongs to the same entry,
        // which getMapFromJSON relies on to rebuild the pairs. A null pair throws
        // NullPointerException here.
        for (String key : map.keySet()) {
            Pair<String,String> pair = map.get(key);
            mapKeys.add(key);
            mapPairKeys.add(pair.first);
            mapPairValues.add(pair.second);
        }

        //serializing map data to json
        o.put(mapName, new JSONArray(mapKeys));
        o.put(getJsonMapPairKey(mapName), new JSONArray(mapPairKeys));
        o.put(getJsonMapPairValue(mapName), new JSONArray(mapPairValues));
    }

    private static List<String> getListFromJSONArray(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        int len = jsonArray.length();
        for (int i=0;i<len;i++){
            list.add(jsonArray.get(i).toString());
        }
        return list;
    }


}
