// Stand-in for the app's backend: the in-memory store behind StandInServer, seeded from
// stubs/server/seed.json, and the v2 (plain JSON) and v3 (JSON:API) views of its rows.
package com.norsalia.standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {

    /** Rows by table and id. All ids come from one sequence, so they are unique across tables. */
    static Map<String, TreeMap<Integer, JSONObject>> tables;
    static JSONArray addresses;
    static int lastId;
    /** Access-Token to {user id, client}. */
    static Map<String, String[]> sessions;
    static Map<Integer, byte[]> uploads;

    static synchronized void load() {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
            seed.remove("_comment");
            addresses = (JSONArray) seed.remove("addresses");
            tables = new HashMap<>();
            sessions = new HashMap<>();
            uploads = new HashMap<>();
            lastId = 0;
            for (Iterator<String> names = seed.keys(); names.hasNext(); ) {
                String name = names.next();
                tables.put(name, new TreeMap<>());
                for (int i = 0; i < seed.getJSONArray(name).length(); i++) {
                    JSONObject row = seed.getJSONArray(name).getJSONObject(i);
                    tables.get(name).put(row.getInt("id"), row);
                    lastId = Math.max(lastId, row.getInt("id"));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read stubs/server/seed.json", e);
        }
    }

    static int nextId() {
        return ++lastId;
    }

    static JSONObject insert(String table, JSONObject row) {
        tables.get(table).put(nextId(), put(row, "id", lastId));
        return row;
    }

    static JSONObject row(String table, int id) {
        return tables.get(table).get(id);
    }

    /** The rows whose field equals value; all rows when field is null. */
    static List<JSONObject> rows(String table, String field, int value) {
        return tables.get(table).values().stream().filter(r -> field == null || r.optInt(field) == value).collect(Collectors.toList());
    }

    /** Id of a record kept inside a row: a match's clock and playfield, a registration's stage status. */
    static int sub(JSONObject row, String key) {
        if (!row.has(key)) put(row, key, nextId());
        return row.optInt(key);
    }

    static JSONObject obj(Object... keysAndValues) {
        return with(new JSONObject(), keysAndValues);
    }

    static JSONObject with(JSONObject o, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static String time(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    // ---- ownership ----

    static List<Integer> personaIds(JSONObject user) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < user.optJSONArray("persona_ids").length(); i++) ids.add(user.optJSONArray("persona_ids").optInt(i));
        return ids;
    }

    static boolean owns(JSONObject user, int personaId) {
        return personaIds(user).contains(personaId);
    }

    static boolean hosts(JSONObject user, JSONObject event) {
        return event.optInt("user_id") == user.optInt("id") || owns(user, event.optInt("host_id"));
    }

    // ---- v2 views ----

    static JSONObject userView(JSONObject user) {
        JSONArray adoptions = new JSONArray();
        for (int id : personaIds(user)) adoptions.put(obj("adopted", id == user.optInt("adopted"), "persona", persona(row("personas", id))));
        return obj("id", user.optInt("id"), "email", user.optString("email"), "formal_name", user.optString("formal_name"), "adoptions", adoptions);
    }

    static JSONObject persona(JSONObject p) {
        if (p == null) return null;
        int id = p.optInt("id");
        long events = tables.get("events").values().stream()
                .filter(e -> e.optInt("host_id") == id || e.optInt("venue_id") == id || registrationOf(e, id) != null).count();
        JSONObject owner = row("personas", p.optInt("owner_id"));
        String headshot = p.optString("headshot");
        String banner = p.optString("banner");
        return obj("id", id, "name", p.optString("name"), "persona_type", p.optString("persona_type"), "gender", p.optString("gender", "neutral"),
                "headshot", headshot, "headshot_url", headshot, "headshot_url_cropped", headshot, "banner", banner, "banner_url_cropped", banner,
                "num_followers", p.optInt("num_followers"), "num_connections", p.optInt("num_connections"), "num_events", events,
                "location", row("locations", p.optInt("location_id")),
                "owner", owner == null ? null : obj("id", owner.optInt("id"), "name", owner.optString("name"), "headshot", owner.optString("headshot")));
    }

    static JSONObject game(JSONObject g) {
        String headshot = g.optString("headshot");
        String banner = g.optString("banner");
        return obj("id", g.optInt("id"), "name", g.optString("name"), "short_name", g.optString("short_name"), "game_type", g.optString("game_type"),
                "headshot", headshot, "headshot_url", headshot, "headshot_url_cropped", headshot, "banner", banner, "banner_url_cropped", banner);
    }

    static JSONObject format(JSONObject f) {
        return sizes(obj("id", f.optInt("id"), "game_id", f.optInt("game_id"), "name", f.optString("name")), f);
    }

    /** Fills the player and team sizes and the playfield type that o lacks from the format's. */
    static JSONObject sizes(JSONObject o, JSONObject format) {
        for (String k : new String[] {"player_min", "player_max", "team_size_min", "team_size_max", "playfield_type"}) {
            if (!o.has(k)) put(o, k, format.opt(k));
        }
        return o;
    }

    static JSONObject eventLocation(JSONObject e) {
        JSONObject venue = row("personas", e.optInt("venue_id"));
        return e.optInt("location_id") == 0 && venue != null ? row("locations", venue.optInt("location_id")) : row("locations", e.optInt("location_id"));
    }

    static JSONObject eventAttributes(JSONObject e) {
        return obj("id", e.optInt("id"), "name", e.optString("name"), "slug", e.optString("name").toLowerCase().replaceAll("[^a-z0-9]+", "-") + "-" + e.optInt("id"),
                "banner_url_cropped", e.optString("banner"), "start_time", e.opt("start_time"), "end_time", e.opt("end_time"),
                "online", e.optBoolean("online"), "published", e.optBoolean("published"), "registration_open", e.optBoolean("registration_open"),
                "check_in_open", e.optBoolean("check_in_open"), "completed", e.optBoolean("completed"), "complete", e.optBoolean("completed"),
                "cancelled", e.optBoolean("cancelled"));
    }

    /** The full event; registration is the caller's: its adopted persona's, else any of its personas'. */
    static JSONObject event(JSONObject e, JSONObject user) {
        JSONObject f = row("game_formats", e.optInt("format_id"));
        JSONObject reg = registrationOf(e, user.optInt("adopted"));
        for (int id : personaIds(user)) if (reg == null) reg = registrationOf(e, id);
        return with(eventAttributes(e), "game", game(row("games", f.optInt("game_id"))), "game_format", format(f),
                "host", persona(row("personas", e.optInt("host_id"))), "venue", persona(row("personas", e.optInt("venue_id"))),
                "location", eventLocation(e), "variation", sizes(e.has("variation") ? e.optJSONObject("variation") : obj("game_format_id", f.optInt("id")), f),
                "fees", e.has("fees") ? e.opt("fees") : new JSONArray(), "prize_pool", e.has("prize_pool") ? e.opt("prize_pool") : obj("total", "0.00", "prizes", new JSONArray()),
                "registration", reg == null ? null : registration(reg));
    }

    static double fee(JSONObject e) {
        JSONObject fee = e.has("fees") ? e.optJSONArray("fees").optJSONObject(0) : null;
        return fee == null || fee.optString("fee_type").equals("see_store") ? 0 : fee.optDouble("amount", 0);
    }

    static JSONObject registrationOf(JSONObject e, int personaId) {
        return rows("registrations", "event_id", e.optInt("id")).stream().filter(r -> r.optInt("persona_id") == personaId).findFirst().orElse(null);
    }

    static JSONObject registration(JSONObject r) {
        return obj("id", r.optInt("id"), "event_id", r.optInt("event_id"), "persona_id", r.optInt("persona_id"), "status", r.optString("status"));
    }

    static JSONObject match(JSONObject m) {
        JSONArray mrs = new JSONArray();
        for (JSONObject mr : rows("match_registrations", "match_id", m.optInt("id"))) mrs.put(matchRegistration(mr));
        JSONObject template = new JSONObject();
        for (String k : new String[] {"game_sets_max", "win_delta"}) if (m.has(k)) put(template, k, m.opt(k));
        return obj("id", m.optInt("id"), "event_id", m.optInt("event_id"), "round_id", m.optInt("round_id"), "name", m.optString("name"),
                "status", m.optString("status"), "result_status", m.optString("result_status", "pending"),
                "playfield", obj("id", sub(m, "playfield_id"), "name", m.optString("playfield")),
                "clock", obj("id", sub(m, "clock_id"), "total_clock_time", m.optInt("clock"), "elapsed", m.optInt("clock")), "stage_template", template, "match_registrations", mrs);
    }

    static JSONObject matchRegistration(JSONObject mr) {
        JSONObject reg = row("registrations", mr.optInt("registration_id"));
        JSONObject participant = persona(row("personas", reg.optInt("persona_id")));
        JSONObject o = obj("id", mr.optInt("id"), "name", participant.optString("name"), "result_status", mr.optString("result_status", "pending"),
                "drop", mr.optBoolean("drop"), "registration", put(registration(reg), "participant", participant), "record", record(reg));
        for (String k : new String[] {"rank", "game_sets_won", "game_sets_tied"}) if (mr.has(k)) put(o, k, mr.opt(k));
        return o;
    }

    static JSONObject notification(JSONObject n) {
        JSONObject related = obj("resource_type", n.optString("resource_type"), "id", n.optInt("resource_id"));
        JSONObject mr = row("match_registrations", n.optInt("resource_id"));
        if (mr != null) put(related, "match", obj("id", mr.optInt("match_id"), "event_id", row("matches", mr.optInt("match_id")).optInt("event_id")));
        JSONObject request = row("requests", n.optInt("request_id"));
        return obj("id", n.optInt("id"), "message", n.optString("message"), "created_at", n.optString("created_at"),
                "notification_type", n.optString("notification_type"), "read", n.optBoolean("read"), "related", related,
                "request", request == null ? null : request(request));
    }

    static JSONObject request(JSONObject r) {
        return obj("id", r.optInt("id"), "request_token", r.optString("token"), "status", r.optString("status"),
                "invitation_type", r.optString("invitation_type"), "event_id", r.optInt("event_id"), "persona_id", r.optInt("persona_id"));
    }

    // ---- standings, from the decided matches (results confirmed, or the match completed) ----

    static List<JSONObject> decided(JSONObject reg) {
        return rows("match_registrations", "registration_id", reg.optInt("id")).stream().filter(mr -> {
            JSONObject m = row("matches", mr.optInt("match_id"));
            return m.optString("result_status").equals("confirmed") || m.optString("status").equals("completed");
        }).collect(Collectors.toList());
    }

    /** 3 points for each opponent ranked below, 1 for each ranked the same. */
    static int points(JSONObject reg) {
        int points = 0;
        for (JSONObject mr : decided(reg)) {
            for (JSONObject other : rows("match_registrations", "match_id", mr.optInt("match_id"))) {
                int mine = mr.optInt("rank", 99), theirs = other.optInt("rank", 99);
                if (other != mr) points += theirs > mine ? 3 : theirs == mine ? 1 : 0;
            }
        }
        return points;
    }

    /** 1 for the most points in the event; 0 until one of its matches is decided. */
    static int standing(JSONObject reg) {
        int points = points(reg);
        return decided(reg).isEmpty() ? 0 : 1 + (int) rows("registrations", "event_id", reg.optInt("event_id")).stream().filter(r -> points(r) > points).count();
    }

    static JSONObject record(JSONObject reg) {
        List<JSONObject> mrs = decided(reg);
        int wins = (int) mrs.stream().filter(mr -> mr.optInt("rank") == 1).count();
        return obj("num_matches", mrs.size(), "num_match_wins", wins, "match_win_ratio", mrs.isEmpty() ? 0.0 : (double) wins / mrs.size(),
                "elo_rating", 1500 + 25 * (2 * wins - mrs.size()), "rank", standing(reg));
    }

    // ---- v3 (JSON:API) ----

    /** One document: resources made from v2 views; the relationships named in include (dotted paths) go into included. */
    static class Doc {
        final JSONArray included = new JSONArray();
        final Set<String> seen = new HashSet<>();
        final Set<String> include = new HashSet<>();

        Doc(String include) {
            this.include.addAll(Arrays.asList(String.valueOf(include).split(",")));
        }

        /** Nested objects that have an id, and arrays of them, become relationships; the rest are attributes. */
        JSONObject resource(String type, JSONObject view, String path) {
            JSONObject attributes = new JSONObject();
            JSONObject relationships = new JSONObject();
            for (Iterator<String> keys = view.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = view.opt(key);
                JSONArray list = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
                if (list.optJSONObject(0) != null && list.optJSONObject(0).has("id")) {
                    JSONArray references = new JSONArray();
                    for (int i = 0; i < list.length(); i++) references.put(reference(key, list.optJSONObject(i), path.isEmpty() ? key : path + "." + key));
                    put(relationships, key, obj("data", value instanceof JSONArray ? references : references.opt(0)));
                } else if (!key.equals("id")) {
                    put(attributes, key, value);
                }
            }
            return obj("id", view.optString("id"), "type", type, "attributes", attributes, "relationships", relationships);
        }

        JSONObject reference(String key, JSONObject view, String path) {
            String type = key.matches("host|venue|owner|participant") ? "personas" : key.equals("stage_status") ? "stage_statuses" : key.replaceAll("([^s])$", "$1s");
            if (include.contains(path) && seen.add(type + view.optString("id"))) included.put(resource(type, view, path));
            return obj("id", view.optString("id"), "type", type);
        }
    }
}
