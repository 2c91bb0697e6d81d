/*
 * Builds a route and its stops from Gson JSON, then attaches timing legs held as an org.json array
 * to those stops. The constructor and updateRoute read the same keys into the fields, turn the
 * start and end times into scheduleTime through getDate, and rebuild the stop list through
 * setUpStops. setLegs stores the legs and runs updateStops, which copies each leg's duration text
 * onto the stops near that leg's start. Stops must therefore exist before legs are applied, or no
 * durations are attached until updateStops runs again.
 */
package com.solrelix.highthere.model;

import android.location.Location;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrelix.highthere.R;
import com.solrelix.highthere.utils.ApplicationData;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

public class Route {

    public long id;
    public String name;
    public String startTime;
    public String endTime;
    public boolean isActive;
    public boolean hasDriver;
    public long hopperDriverID;
    /**
     * Replaced as a whole by setUpStops; getStops puts an empty list here when it is null.
     */
    public List<Stop> stops;
    /**
     * Local start and end times joined by " - "; a time that fails to parse leaves its side empty,
     * so two failures give " - ".
     */
    public String scheduleTime;
    /**
     * Null until setLegs is called, at which point getLegInfo substitutes an empty array.
     */
    public JSONArray legs;

    /**
     * Every key read here must be present: a missing one makes get return null and the following
     * getAs call throws, so no route is built. hopper_driver_id is read only when has_driver is
     * true; otherwise the id stays 0.
     */
    public Route(JsonObject routeObject) {
        if (routeObject.isJsonObject()) {
            long id = routeObject.get("id").getAsLong();
            String name = routeObject.get("name").getAsString();
            String startTime = routeObject.get("start_at").getAsString();
            String endTime = routeObject.get("end_at").getAsString();
            boolean isActive = routeObject.get("is_active").getAsBoolean();
            boolean hasDriver = routeObject.get("has_driver").getAsBoolean();
            long hopperDriverID = 0;
            if(hasDriver) {
                hopperDriverID = routeObject.get("hopper_driver_id").getAsLong();
            }
            JsonArray stopsArray = routeObject.get("stops").getAsJsonArray();

            this.id = id;
            this.name = name;
            this.startTime = startTime;
            this.endTime = endTime;
            this.isActive = isActive;
            this.hasDriver = hasDriver;
            this.hopperDriverID = hopperDriverID;
            this.scheduleTime = getDate(this.startTime) + " - " + getDate(this.endTime);
            Log.d("Route", "Start Time: " + this.startTime);
            Log.d("Route", "End Time: " + this.endTime);
            this.setUpStops(stopsArray);
        }
    }

    /**
     * Parses UTC text with milliseconds and a literal Z and shows it in the device's zone as a
     * short weekday plus 12-hour time, so 14:30:00.000Z becomes the weekday followed by 4:30 PM at
     * UTC+2. Null or unparseable input returns an empty string.
     */
    public String getDate(String dateStr) {
        String formattedDate = "";
        if (dateStr != null) {
            try {
                SimpleDateFormat dateFormatParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                dateFormatParser.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date utcDate = dateFormatParser.parse(dateStr);
                SimpleDateFormat dateFormatNeeded = new SimpleDateFormat("EEE, h:mm a");
                dateFormatNeeded.setTimeZone(TimeZone.getDefault());
                formattedDate = dateFormatNeeded.format(utcDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return formattedDate;
    }

    /**
     * Reads the same keys as the constructor, but the route fields sit under a "data" object in
     * the argument.
     */
    public void updateRoute(JsonObject routeObj) {
        if (routeObj.isJsonObject()) {

            JsonObject routeObject = routeObj.get("data").getAsJsonObject();
            long id = routeObject.get("id").getAsLong();
            String name = routeObject.get("name").getAsString();
            String startTime = routeObject.get("start_at").getAsString();
            String endTime = routeObject.get("end_at").getAsString();
            boolean isActive = routeObject.get("is_active").getAsBoolean();
            boolean hasDriver = routeObject.get("has_driver").getAsBoolean();
            long hopperDriverID = 0;
            if(hasDriver) {
                hopperDriverID = routeObject.get("hopper_driver_id").getAsLong();
            }
            JsonArray stopsArray = routeObject.get("stops").getAsJsonArray();

            this.id = id;
            this.name = name;
            this.startTime = startTime;
            this.endTime = endTime;
            this.isActive = isActive;
            this.hasDriver = hasDriver;
            this.hopperDriverID = hopperDriverID;
            this.scheduleTime = getDate(this.startTime) + " - " + getDate(this.endTime);
            this.setUpStops(stopsArray);
        }
    }

    /**
     * Both the stops and the given point are included, so the builder is never empty; with no
     * stops the bounds collapse to that one point.
     */
    public LatLngBounds getBounds(LatLng me) {
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (Stop m : getStops()) {
            b.include(new LatLng(m.lat, m.lon));
        }
        b.include(me);
        return b.build();
    }

    /**
     * Stop times are set straight away, so call this after the stops exist.
     */
    public void setLegs(JSONArray legs) {
        this.legs = legs;
        this.updateStops();
    }

    public JSONArray getLegInfo() {
        if (legs == null) {
            legs = new JSONArray();
        }

        return legs;
    }


    /**
     * For each leg, reads its duration text and start coordinates, then measures every stop
     * against that start with Location.distanceTo. Any stop closer than 25 metres takes the
     * duration, so one leg can time several stops, and a later matching leg overwrites an earlier
     * one. A leg missing duration.text or start_location throws a JSONException that skips only
     * that leg.
     */
    public void updateStops() {
        JSONArray legs = this.getLegInfo();


        for (int i = 0; i < legs.length(); i++) {
            try {
                String durationVal = legs.getJSONObject(i).getJSONObject("duration").getString("text");
                double lat = legs.getJSONObject(i).getJSONObject("start_location").getDouble("lat");
                double lng = legs.getJSONObject(i).getJSONObject("start_location").getDouble("lng");
                Location l = new Location("");
                l.setLatitude(lat);
                l.setLongitude(lng);

                if (stops != null) {
                    for (int x = 0; x < stops.size(); x++) {
                        Stop m = stops.get(x);
                        Location ll = new Location("");
                        ll.setLatitude(m.lat);
                        ll.setLongitude(m.lon);
                        if (ll.distanceTo(l) < 25) {
                            m.setTime(durationVal);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public List<Stop> getStops() {
        if (stops == null) {
            stops = new ArrayList<>();
        }
        return stops;
    }

    /**
     * Replaces any earlier stops. Each element needs name, latitude, longitude, avatar and
     * is_current_stop; a missing or null value throws and leaves the list holding the stops read
     * so far.
     */
    public void setUpStops(JsonArray stopsArray) {
        stops = new ArrayList<>();
        for (int i = 0; i < stopsArray.size(); i++) {
            String upStopName = stopsArray.get(i).getAsJsonObject().get("name").getAsString();
            double upStopLat = stopsArray.get(i).getAsJsonObject().get("latitude").getAsDouble();
            double upStopLng = stopsArray.get(i).getAsJsonObject().get("longitude").getAsDouble();
            String upStopAvatar = stopsArray.get(i).getAsJsonObject().get("avatar").getAsString();
            boolean upIsCurrentStop = stopsArray.get(i).getAsJsonObject().get("is_current_stop").getAsBoolean();
            stops.add(new Stop(upStopName, upStopLat, upStopLng, upStopAvatar, upIsCurrentStop));
        }
    }

    /**
     * A non-static inner class, so each stop is created through a Route instance; time stays null
     * until a leg matches it.
     */
    public class Stop {
        public String name;
        public double lat;
        public double lon;
        public String time;
        public String avatar;
        public boolean isCurrentStop;

        public Stop(String name, double lat, double lon, String avatar, boolean isCurrentStop) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
            this.avatar = avatar;
            this.isCurrentStop = isCurrentStop;
        }

        public void setTime(String s) {
            time = s;
        }

        /**
         * A null view does nothing. If Picasso rejects the avatar path with
         * IllegalArgumentException, as it does for an empty path, the contact placeholder itself
         * is loaded instead.
         */
        public void loadImage(ImageView imageView) {
            if (imageView != null) {
                try {
                    Picasso.with(ApplicationData.getAppContext()).load(avatar).placeholder(R.drawable.ic_contact_picture).fit().centerCrop().into(imageView);
                } catch (IllegalArgumentException ae) {
                    Picasso.with(ApplicationData.getAppContext()).load(R.drawable.ic_contact_picture).fit().centerCrop().into(imageView);
                }
            }
        }

    }
}
