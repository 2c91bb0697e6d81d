/*
 * Part of the replacement server (stubs/server): the Hopper shuttle: its routes and stops, its
 * drivers' positions with an ETA, a Google-Directions-style route line through the stops
 * (/maps/api/directions/json, straight legs at city speed, the line in Google's encoded polyline
 * format), and the Pusher-protocol server (PusherServer) the Hopper screen listens to.
 */
package com.solrelix.highthere.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HopperApi {

    /** City speed for the directions' durations, in metres per second (25 km/h). */
    private static final double SPEED = 25 / 3.6;

    private static PusherServer pusher;

    /** The Pusher-protocol server (one per process, started with the first replacement server). */
    public static synchronized PusherServer pusher() {
        return pusher;
    }

    static void register(ReplacementServer server) {
        synchronized (HopperApi.class) {
            if (pusher == null) {
                pusher = PusherServer.begin();
            }
        }

        server.route("GET", "/api/v2/hopper_routes", request -> {
            request.user();
            List<Map<String, Object>> routes = new ArrayList<>();
            synchronized (request.state()) {
                for (State.HopperRoute route : request.state().hopperRoutes.values()) {
                    routes.add(routeJson(route, request));
                }
            }
            Map<String, Object> answer = ReplacementServer.success();
            answer.put("data", routes);
            return answer;
        });

        server.route("GET", "/api/v2/hopper_routes/{id}", request -> {
            request.user();
            Map<String, Object> answer = ReplacementServer.success();
            synchronized (request.state()) {
                State.HopperRoute route = request.state().hopperRoutes.get(Long.valueOf(request.path("id")));
                if (route == null) {
                    throw new ReplacementServer.HttpError(404, "No such route");
                }
                answer.put("data", routeJson(route, request));
            }
            return answer;
        });

        // The app reads "data" before "success": it is an object either way.
        server.route("GET", "/api/v2/hopper_drivers/{id}", request -> {
            request.user();
            Map<String, Object> data = new LinkedHashMap<>();
            State.HopperDriver driver;
            synchronized (request.state()) {
                driver = request.state().hopperDrivers.get(Long.valueOf(request.path("id")));
                if (driver != null) {
                    data.put("latitude", driver.latitude);
                    data.put("longitude", driver.longitude);
                    data.put("eta", driver.eta);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("success", driver != null);
            answer.put("data", data);
            return answer;
        });

        // Google Directions: origin → waypoints → destination ("lat,lng" each; "optimize:true" is
        // taken as keeping the order given).
        server.route("GET", "/maps/api/directions/json", request -> {
            List<double[]> points = new ArrayList<>();
            Map<String, Object> answer = new LinkedHashMap<>();
            // Each point must be a "lat,lng" pair, and no API key is checked. Google would also
            // geocode place names and answer REQUEST_DENIED without a key. Here an address or
            // other text fails to parse and becomes INVALID_REQUEST with no routes.
            try {
                points.add(latLng(request.required("origin")));
                String waypoints = request.param("waypoints");
                if (waypoints != null && !waypoints.isEmpty()) {
                    for (String waypoint : waypoints.split("\\|")) {
                        if (!waypoint.startsWith("optimize:")) {
                            points.add(latLng(waypoint));
                        }
                    }
                }
                points.add(latLng(request.required("destination")));
            } catch (RuntimeException | ReplacementServer.HttpError e) {
                answer.put("status", "INVALID_REQUEST");
                answer.put("routes", new ArrayList<>());
                return answer;
            }
            List<Map<String, Object>> legs = new ArrayList<>();
            List<double[]> line = new ArrayList<>();
            line.add(points.get(0));
            for (int i = 1; i < points.size(); i++) {
                double[] from = points.get(i - 1);
                double[] to = points.get(i);
                List<double[]> legLine = new ArrayList<>();
                for (int step = 0; step <= 10; step++) {
                    legLine.add(new double[]{from[0] + (to[0] - from[0]) * step / 10, from[1] + (to[1] - from[1]) * step / 10});
                }
                line.addAll(legLine.subList(1, legLine.size()));
                int metres = (int) Math.round(distance(from, to));
                Map<String, Object> leg = new LinkedHashMap<>();
                leg.put("distance", value(metres, String.format("%.1f km", metres / 1000.0)));
                int seconds = (int) Math.round(metres / SPEED);
                leg.put("duration", value(seconds, Math.max(1, Math.round(seconds / 60.0)) + " mins"));
                leg.put("start_location", location(from));
                leg.put("end_location", location(to));
                // Each leg gets exactly one step, with no html_instructions or maneuver. Google
                // splits a leg into one step per turn and gives each step its instructions.
                Map<String, Object> step = new LinkedHashMap<>();
                step.put("distance", leg.get("distance"));
                step.put("duration", leg.get("duration"));
                step.put("start_location", location(from));
                step.put("end_location", location(to));
                step.put("polyline", points(legLine));
                step.put("travel_mode", "DRIVING");
                List<Object> steps = new ArrayList<>();
                steps.add(step);
                leg.put("steps", steps);
                legs.add(leg);
            }
            // The waypoint_order is always 0 to n-1 in the order given, even with optimize:true,
            // where Google would return its reordered indices.
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < points.size() - 2; i++) {
                order.add(i);
            }
            Map<String, Object> route = new LinkedHashMap<>();
            route.put("summary", "");
            route.put("legs", legs);
            route.put("overview_polyline", points(line));
            route.put("waypoint_order", order);
            List<Object> routes = new ArrayList<>();
            routes.add(route);
            answer.put("status", "OK");
            answer.put("routes", routes);
            return answer;
        });
    }

    /**
     * A route as the app reads it: stop 0 is the stop the Hopper is at (is_current_stop) or last
     * left, then the others in driving order.
     */
    static Map<String, Object> routeJson(State.HopperRoute route, ReplacementServer.Request request) {
        boolean driven = request.state().hopperDrivers.containsKey(route.driverId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", route.id);
        json.put("name", route.name);
        json.put("start_at", State.time(route.startAt));
        json.put("end_at", State.time(route.endAt));
        json.put("is_active", route.active);
        json.put("has_driver", driven);
        if (driven) {
            json.put("hopper_driver_id", route.driverId);
        }
        List<Map<String, Object>> stops = new ArrayList<>();
        for (int i = 0; i < route.stops.size(); i++) {
            State.HopperStop stop = route.stops.get((route.stop + i) % route.stops.size());
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("name", stop.name);
            s.put("latitude", stop.latitude);
            s.put("longitude", stop.longitude);
            s.put("avatar", request.baseUrl() + stop.avatar);
            s.put("is_current_stop", i == 0 && route.atStop);
            stops.add(s);
        }
        json.put("stops", stops);
        return json;
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static Map<String, Object> location(double[] point) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("lat", point[0]);
        json.put("lng", point[1]);
        return json;
    }

    private static Map<String, Object> value(int value, String text) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("text", text);
        json.put("value", value);
        return json;
    }

    private static Map<String, Object> points(List<double[]> line) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("points", encode(line));
        return json;
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline: 1e-5 degree deltas, zig-zag signed, 5-bit chunks + 63. */
    static String encode(List<double[]> line) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : line) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
