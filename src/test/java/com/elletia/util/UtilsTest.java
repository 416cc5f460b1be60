/*
 * Checks, under Robolectric, the static helpers in Utils. The first test covers dates between Date
 * and the stored text form, list encoding and SQL quoting, whitespace and regex checks, and string
 * arrays kept in preferences. The second covers reading cloud error codes from nested JSON
 * messages and point-in-ward tests over work-area rings. Each test calls the helpers directly and
 * asserts on their results. The only shared state is the app's SharedPreferences file, which is
 * reached through Robolectric's application.
 */
package com.elletia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The conversions that local storage, the sync and the cloud error handling rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void convertsStoredDatesListsAndSqlLiterals() {
        // The 123 ms part makes the equality below prove that the stored form keeps milliseconds,
        // because Date.equals compares the exact instant.
        Date date = new Date(1488707229123L);
        String stored = Utils.formatDateTime(date);
        // The stored text must have the shape yyyy-MM-dd HH:mm:ss.SSS, and the text itself is
        // passed as the failure message so a mismatch shows it.
        assertTrue(stored, stored.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertEquals(date, Utils.formatStringToDate(stored, Constants.ISO_DATE_FORMAT));
        assertNull(Utils.formatDateTime(null));
        // Text that is not in the ISO layout gives null rather than an exception.
        assertNull(Utils.formatStringToDate("5 Mar 2017", Constants.ISO_DATE_FORMAT));
        assertEquals("5 Mar 2017", Utils.formatSqlLiteDate("2017-03-05 15:07:09.123", "d MMM yyyy"));
        // This builds 2017-01-02 03:04:05.678 UTC, and the millisecond is set separately because
        // the six-argument set leaves it untouched.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(0);
        utc.set(2017, Calendar.JANUARY, 2, 3, 4, 5);
        utc.set(Calendar.MILLISECOND, 678);
        // The trailing Z must be read as UTC and written in the same stored layout as
        // formatDateTime, so both sides match whatever the default time zone is.
        assertEquals(Utils.formatDateTime(utc.getTime()),
                Utils.convertDateStrToLocalStr("2017-01-02T03:04:05.678Z", Constants.JSON_DATE_FORMAT));

        // One local path and one URL, so the encoding must survive slashes, colons and dots.
        List<String> media = Arrays.asList("/storage/a.jpg", "http://host/b.jpg");
        assertEquals(media, Utils.convertStringToList(Utils.convertListToString(media)));
        // An empty list encodes to an empty string, yet an empty string decodes to null, so the
        // round trip is not symmetric at zero length.
        assertEquals("", Utils.convertListToString(new ArrayList<String>()));
        assertNull(Utils.convertStringToList(""));
        // Each item is single-quoted and an inner quote is doubled, so o'b becomes 'o''b'.
        assertEquals("'a','o''b'", Utils.convertListToLiteral(Arrays.asList("a", "o'b")));
        assertEquals("", Utils.convertListToLiteral(null));
        // Leading and trailing spaces are dropped and inner runs of spaces shrink to one.
        assertEquals("a b c", Utils.removeExtraSpaces("  a   b c "));
        // The address pattern must accept digits and a newline.
        assertTrue(Utils.matchPattern("12 MG Road\nPune 411001", Constants.REGEX_ADDRESS));
        assertTrue(Utils.matchPattern("vera@pune-office.example.com", Constants.REGEX_EMAIL));

        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Constants.SHARED_PREF_FILE_NAME, 0);
        // A key that was never set reads as an empty list, not as null.
        assertTrue(Utils.getStringArrayListPref("discuss_mute_notify_sound_list", preferences).isEmpty());
        // The second item holds a comma, so the stored form must not split on commas alone, and
        // the read must return both items in order.
        Utils.setStringArrayPref("discuss_mute_notify_sound_list", new String[]{"x1", "y,2"}, preferences.edit());
        assertEquals(Arrays.asList("x1", "y,2"), Utils.getStringArrayListPref("discuss_mute_notify_sound_list", preferences));
    }

    @Test
    public void readsCloudErrorCodesAndWorkAreas() throws Exception {
        // A 939 error is wrapped as the message of a 142 error, and that JSON becomes the message
        // of a 141 exception; the parser must ignore 141 and read 142 from the text.
        String custom = new JSONObject().put("code", 939).put("message", "matchKey exists").toString();
        String wrapped = new JSONObject().put("code", 142).put("message", custom).toString();
        ParseException outer = Utils.getParseExcFromJSON(new ParseException(141, wrapped).getMessage());
        assertEquals(142, outer.getCode());
        // The custom code is read from the 142 error's message, which is itself JSON.
        assertEquals(939, Utils.getCustomParseExcFromJSON(outer.getMessage()).getCode());
        // The JSON object may follow leading text, so the helper must find it inside the message.
        assertEquals(940, Utils.getCustomParseExcFromJSON("Validation failed. {\"code\":940,\"message\":\"gone\"}").getCode());
        // Messages without JSON give null instead of throwing.
        assertNull(Utils.getParseExcFromJSON("i/o failure"));
        assertNull(Utils.getCustomParseExcFromJSON("no code here"));

        // Ward rings arrive as ParseGeoPoints or as [latitude, longitude] pairs.
        ArrayList<ArrayList<LatLng>> ward = Utils.getWorkAreaBoundariesLatLngList(Arrays.asList(
                Arrays.asList(new ParseGeoPoint(18.5, 73.8), new ParseGeoPoint(18.5, 73.9),
                        new ParseGeoPoint(18.6, 73.9), new ParseGeoPoint(18.6, 73.8)),
                Arrays.asList(Arrays.asList(19.0, 74.0), Arrays.asList(19.0, 74.1), Arrays.asList(19.1, 74.05))));
        // The first point is inside the square ring (18.5–18.6 by 73.8–73.9). The second is inside
        // the triangle, whose edges at latitude 19.03 span longitudes 74.015–74.085. So a point in
        // any ring counts.
        assertTrue(Utils.isPointInWard(new LatLng(18.55, 73.85), ward));
        assertTrue(Utils.isPointInWard(new LatLng(19.03, 74.05), ward));
        // 73.95 is east of the square, and latitude 18.55 is south of the triangle, so the point
        // is outside both.
        assertFalse(Utils.isPointInWard(new LatLng(18.55, 73.95), ward));
        // A null point or a null polygon gives false rather than an exception.
        assertFalse(Utils.isPointInWard(null, ward));
        assertFalse(Utils.isPointInPolygon(new LatLng(18.55, 73.85), null));
        // Here the corner mean and the bounding-box midpoint agree: (18.5+18.5+18.6+18.6)/4 =
        // 18.55 and (73.8+73.9+73.9+73.8)/4 = 73.85.
        ParseGeoPoint center = Utils.getWorkAreaGeoPointCenter(ward.get(0));
        assertEquals(18.55, center.getLatitude(), 1e-9);
        assertEquals(73.85, center.getLongitude(), 1e-9);
        // A ring with no points has no center, so the result is null.
        assertNull(Utils.getWorkAreaGeoPointCenter(new ArrayList<LatLng>()));
    }
}
