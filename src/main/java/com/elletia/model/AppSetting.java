/*
 * Typed accessors over a Parse object of class AppSetting, holding a user's profile, party, worker
 * and setup state. Each getter reads one named field and each setter writes one through the
 * ParseObject get/put API, so a change lives only on the local object until it is saved. The work
 * area is the one derived value: setWorkAreaCenter stores four corner points and a center computed
 * from two of them.
 */
package com.elletia.model;

import com.google.android.gms.maps.model.LatLng;
import com.elletia.activity.settings.SettingsActivity;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse maps this subclass to the server class with this name, so the string must match the remote
 * class.
 */
@ParseClassName("AppSetting")
public class AppSetting extends ParseObject{

    /**
     * Field keys on the Parse object. Changing a string points its accessors at a different server
     * field.
     */
    private static final String COLUMN_COUNTRY_CODE = "countryCode";
    private static final String COLUMN_PROFILE_NAME = "profileName";
    private static final String COLUMN_PROFILE_PIC = "profilePic";
    private static final String COLUMN_PROFILE_PIC_THUMB = "profilePicThumb";
    private static final String COLUMN_PARTY = "party";
    private static final String COLUMN_PARTY_SYMBOL = "partySymbol";
    private static final String COLUMN_IS_INDEPENDENT = "isIndependent";
    private static final String COLUMN_PARTY_NAME = "partyName";
    private static final String COLUMN_IS_WORKER = "isWorker";
    private static final String COLUMN_WORKER_TYPE = "workerType";
    private static final String COLUMN_WORK_AREA_4POINTS = "workArea4points";
    private static final String COLUMN_WORK_AREA_CENTER = "workAreaCenter";
    private static final String COLUMN_SETUP_DONE = "setupDone";
    private static final String COLUMN_SETUP_STAGE = "setupStage";

    public String getCountryCode() {
        // getString gives null when the field is absent or does not hold a string.
        return getString(COLUMN_COUNTRY_CODE);
    }

    public void setCountryCode(String countryCode) {
        put(COLUMN_COUNTRY_CODE, countryCode);
    }

    public String getProfileName() {
        return getString(COLUMN_PROFILE_NAME);
    }

    public void setProfileName(String profileName) {
        put(COLUMN_PROFILE_NAME, profileName);
    }

    public ParseFile getProfilePic() {
        // Null when the field is absent. The cast throws ClassCastException if the field holds
        // something other than a ParseFile.
        return (ParseFile) get(COLUMN_PROFILE_PIC);
    }

    public void setProfilePic(ParseFile profilePic) {
        put(COLUMN_PROFILE_PIC, profilePic);
    }

    public ParseFile getProfilePicThumb() {
        return (ParseFile) get(COLUMN_PROFILE_PIC_THUMB);
    }

    public void setProfilePicThumb(ParseFile profilePicThumb) {
        put(COLUMN_PROFILE_PIC_THUMB, profilePicThumb);
    }

    public String getPartyName() {
        return getString(COLUMN_PARTY_NAME);
    }

    public Party getParty() {
        // Null when the field is absent, and the cast requires the stored value to be a Party.
        return (Party) get(COLUMN_PARTY);
    }

    public void setParty(Party party) {
        put(COLUMN_PARTY, party);
    }

    public ParseFile getPartySymbol() {
        return (ParseFile) get(COLUMN_PARTY_SYMBOL);
    }

    public void setPartySymbol(ParseFile partySymbol) {
        put(COLUMN_PARTY_SYMBOL, partySymbol);
    }

    public boolean isIndependent() {
        // getBoolean gives false when the field is absent, so an unset flag reads as not
        // independent.
        return getBoolean(COLUMN_IS_INDEPENDENT);
    }

    public boolean isWorker() {
        // Also false when unset.
        return getBoolean(COLUMN_IS_WORKER);
    }

    public void setWorker(boolean isWorker) {
        put(COLUMN_IS_WORKER, isWorker);
    }

    public String getWorkerType() {
        return getString(COLUMN_WORKER_TYPE);
    }

    public void setWorkerType(String workerType) {
        put(COLUMN_WORKER_TYPE, workerType);
    }

    public List getWorkArea4Points() {
        // Raw list of whatever setWorkAreaCenter stored, which is ParseGeoPoint corners in input
        // order, or null when the field is absent.
        return (List) get(COLUMN_WORK_AREA_4POINTS);
    }

    private void setWorkArea4Points(List points) {
        // addAll appends to an existing array, so the old array is removed first. That makes this
        // a replacement rather than a list that keeps growing.
        remove(COLUMN_WORK_AREA_4POINTS);
        addAll(COLUMN_WORK_AREA_4POINTS, points);
    }

    public void clearWorkArea4Points() {
        // Only the corners are removed, and the stored work-area center stays as it was.
        remove(COLUMN_WORK_AREA_4POINTS);
    }

    public void setWorkAreaCenter(ArrayList<LatLng> pointList) {
        // Needs at least four points: fewer throws IndexOutOfBoundsException, and points after the
        // fourth are ignored.
        ArrayList<ParseGeoPoint> geoPointList = new ArrayList<>();
        geoPointList.add(new ParseGeoPoint(pointList.get(0).latitude, pointList.get(0).longitude));
        geoPointList.add(new ParseGeoPoint(pointList.get(1).latitude, pointList.get(1).longitude));
        geoPointList.add(new ParseGeoPoint(pointList.get(2).latitude, pointList.get(2).longitude));
        geoPointList.add(new ParseGeoPoint(pointList.get(3).latitude, pointList.get(3).longitude));
        setWorkArea4Points(geoPointList);

        ParseGeoPoint workCenterGeoPoint = new ParseGeoPoint();
        // The center is the midpoint of points 0 and 2, taken as opposite corners, so callers must
        // pass corners in order around the area. For example, (10, 20) and (12, 24) give (11, 22).
        workCenterGeoPoint.setLatitude((pointList.get(0).latitude+pointList.get(2).latitude)/2);
        workCenterGeoPoint.setLongitude((pointList.get(0).longitude+pointList.get(2).longitude)/2);

        put(COLUMN_WORK_AREA_CENTER, workCenterGeoPoint);
    }

    public boolean isSetupDone() {
        // getBoolean gives false when the field is absent, so a new object reads as not set up.
        return getBoolean(COLUMN_SETUP_DONE);
    }

    public void setSetupDone(boolean setupDone) {
        put(COLUMN_SETUP_DONE, setupDone);
    }

    public String getSetupStage() {
        return getString(COLUMN_SETUP_STAGE);
    }

    public void setSetupStage(String setupStage) {
        put(COLUMN_SETUP_STAGE, setupStage);
    }

    public void saveParty(ParseUser currentUser, Party party, SettingsActivity settingsActivity) {
    }

    public void removeParty(ParseUser currentUser, SettingsActivity settingsActivity) {
    }
}
