// Stand-in for the app's backend: the in-memory store behind StandInServer, seeded from
// stubs/server/seed.json, and the v2 (plain JSON) and v3 (JSON:API) views of its rows.
package com.norsalia.standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

    static final String SEED = "stubs/server/seed.json";

    /** Rows by table name and id. Every id comes from one sequence, so ids are unique across tables. */
    static Map<String, TreeMap<Integer, JSONObject>> tables;
    static JSONArray addresses;
    static int lastId;
    /** Access-Token to {user id, client}. */
    static Map<String, String[]> sessions;
    static Map<Integer, byte[]> uploads;

    static synchronized void load() {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
            seed.remove("_comment");
            addresses = (JSONArray) seed.remove("addresses");
            tables = new HashMap<>();
            sessions = new HashMap<>();
            uploads = new HashMap<>();
            lastId = 0;
            for (Iterator<String> names = seed.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONArray rows = seed.getJSONArray(name);
                TreeMap<Integer, JSONObject> table = new TreeMap<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    table.put(row.getInt("id"), row);
                    lastId = Math.max(lastId, row.getInt("id"));
                }
                tables.put(name, table);
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read " + SEED, e);
        }
    }

    // ---- rows ----

    static int nextId() {
        return ++lastId;
    }

    static JSONObject insert(String table, JSONObject row) {
        int id = nextId();
        tables.get(table).put(id, put(row, "id", id));
        return row;
    }

    static JSONObject row(String table, int id) {
        return tables.get(table).get(id);
    }

    static List<JSONObject> rows(String table, String field, int value) {
        return tables.get(table).values().stream()
                .filter(r -> field == null || r.optInt(field) == value).collect(Collectors.toList());
    }

    /** Id of a record that lives inside a row (a match's clock or playfield, a registration's stage status). */
    static int sub(JSONObject row, String key) {
        if (!row.has(key)) put(row, key, nextId());
        return row.optInt(key);
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return o;
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // ---- users and ownership ----

    static List<Integer> personaIds(JSONObject user) {
        List<Integer> ids = new ArrayList<>();
        JSONArray a = user.optJSONArray("persona_ids");
        for (int i = 0; a != null && i < a.length(); i++) ids.add(a.optInt(i));
        return ids;
    }

    static boolean owns(JSONObject user, int personaId) {
        return personaIds(user).contains(personaId);
    }

    static JSONObject ownerOf(int personaId) {
        return tables.get("users").values().stream().filter(u -> owns(u, personaId)).findFirst().orElse(null);
    }

    static boolean hosts(JSONObject user, JSONObject event) {
        return event.optInt("user_id") == user.optInt("id") || owns(user, event.optInt("host_id"));
    }

    static JSONObject userView(JSONObject user) {
        JSONArray adoptions = new JSONArray();
        for (int id : personaIds(user)) {
            adoptions.put(obj("adopted", id == user.optInt("adopted"), "persona", persona(row("personas", id))));
        }
        return obj("id", user.optInt("id"), "email", user.optString("email"), "formal_name", user.optString("formal_name"),
                "birthdate", user.optString("birthdate"), "adoptions", adoptions);
    }

    // ---- v2 views ----

    static JSONObject personaAttributes(JSONObject p) {
        String headshot = p.optString("headshot");
        String banner = p.optString("banner");
        int events = (int) tables.get("events").values().stream().filter(e -> e.optInt("host_id") == p.optInt("id")
                || e.optInt("venue_id") == p.optInt("id") || registrationOf(e, p.optInt("id")) != null).count();
        return obj("id", p.optInt("id"), "name", p.optString("name"), "persona_type", p.optString("persona_type"),
                "gender", p.optString("gender", "neutral"), "headshot", headshot, "headshot_url", headshot,
                "headshot_url_cropped", headshot, "banner", banner, "banner_url_cropped", banner,
                "num_followers", p.optInt("num_followers"), "num_connections", p.optInt("num_connections"), "num_events", events);
    }

    static JSONObject persona(JSONObject p) {
        if (p == null) return null;
        JSONObject o = personaAttributes(p);
        JSONObject location = row("locations", p.optInt("location_id"));
        if (location != null) put(o, "location", location);
        JSONObject owner = row("personas", p.optInt("owner_id"));
        if (owner != null) put(o, "owner", obj("id", owner.optInt("id"), "name", owner.optString("name"), "headshot", owner.optString("headshot")));
        return o;
    }

    static JSONObject game(JSONObject g) {
        String headshot = g.optString("headshot");
        String banner = g.optString("banner");
        return obj("id", g.optInt("id"), "name", g.optString("name"), "short_name", g.optString("short_name"),
                "game_type", g.optString("game_type"), "headshot", headshot, "headshot_url", headshot,
                "headshot_url_cropped", headshot, "banner", banner, "banner_url_cropped", banner);
    }

    static JSONObject format(JSONObject f) {
        JSONObject o = obj("id", f.optInt("id"), "game_id", f.optInt("game_id"));
        for (String key : new String[] {"name", "playfield_type", "player_min", "player_max", "team_size_min", "team_size_max"}) {
            put(o, key, f.opt(key));
        }
        return o;
    }

    static JSONObject eventLocation(JSONObject e) {
        JSONObject location = row("locations", e.optInt("location_id"));
        JSONObject venue = row("personas", e.optInt("venue_id"));
        return location == null && venue != null ? row("locations", venue.optInt("location_id")) : location;
    }

    static JSONObject eventAttributes(JSONObject e) {
        return obj("id", e.optInt("id"), "name", e.optString("name"), "slug", e.optString("slug"),
                "banner_url_cropped", e.optString("banner"), "start_time", e.opt("start_time"), "end_time", e.opt("end_time"),
                "online", e.optBoolean("online"), "published", e.optBoolean("published"),
                "registration_open", e.optBoolean("registration_open"), "check_in_open", e.optBoolean("check_in_open"),
                "completed", e.optBoolean("completed"), "complete", e.optBoolean("completed"), "cancelled", e.optBoolean("cancelled"));
    }

    /** The full event; registration is the caller's (its adopted persona's first, else any of its personas'). */
    static JSONObject event(JSONObject e, JSONObject user) {
        JSONObject f = row("game_formats", e.optInt("format_id"));
        JSONObject reg = registrationOf(e, user.optInt("adopted"));
        for (int id : personaIds(user)) if (reg == null) reg = registrationOf(e, id);
        JSONObject o = eventAttributes(e);
        put(o, "user_id", e.optInt("user_id"));
        put(o, "game", game(row("games", f.optInt("game_id"))));
        put(o, "game_format", format(f));
        put(o, "host", persona(row("personas", e.optInt("host_id"))));
        put(o, "venue", persona(row("personas", e.optInt("venue_id"))));
        put(o, "location", eventLocation(e));
        put(o, "variation", e.opt("variation"));
        put(o, "fees", e.optJSONArray("fees") != null ? e.opt("fees") : new JSONArray());
        put(o, "prize_pool", e.optJSONObject("prize_pool") != null ? e.opt("prize_pool") : obj("total", "0.00", "prizes", new JSONArray()));
        put(o, "registration", reg == null ? null : registration(reg));
        return o;
    }

    static double fee(JSONObject e) {
        JSONArray fees = e.optJSONArray("fees");
        JSONObject fee = fees == null ? null : fees.optJSONObject(0);
        return fee == null || fee.optString("fee_type").equals("see_store") ? 0 : fee.optDouble("amount", 0);
    }

    static JSONObject registrationOf(JSONObject e, int personaId) {
        return rows("registrations", "event_id", e.optInt("id")).stream()
                .filter(r -> r.optInt("persona_id") == personaId).findFirst().orElse(null);
    }

    static JSONObject registration(JSONObject r) {
        return obj("id", r.optInt("id"), "event_id", r.optInt("event_id"), "persona_id", r.optInt("persona_id"),
                "status", r.optString("status"), "standing", standing(r), "participant", persona(row("personas", r.optInt("persona_id"))),
                "stage_status", new JSONArray().put(obj("tournament_points", points(r))));
    }

    static JSONObject match(JSONObject m) {
        JSONArray mrs = new JSONArray();
        for (JSONObject mr : rows("match_registrations", "match_id", m.optInt("id"))) mrs.put(matchRegistration(mr));
        JSONObject template = new JSONObject();
        for (String key : new String[] {"game_sets_max", "win_delta"}) if (m.has(key)) put(template, key, m.opt(key));
        return obj("id", m.optInt("id"), "event_id", m.optInt("event_id"), "round_id", m.optInt("round_id"),
                "name", m.optString("name"), "status", m.optString("status"), "result_status", m.optString("result_status"),
                "playfield", obj("id", sub(m, "playfield_id"), "name", m.optString("playfield")),
                "clock", obj("id", sub(m, "clock_id"), "total_clock_time", m.optInt("clock"), "elapsed", m.optInt("clock")),
                "stage_template", template, "match_registrations", mrs);
    }

    static JSONObject matchRegistration(JSONObject mr) {
        JSONObject reg = row("registrations", mr.optInt("registration_id"));
        JSONObject o = obj("id", mr.optInt("id"), "match_id", mr.optInt("match_id"), "result_status", mr.optString("result_status"),
                "drop", mr.optBoolean("drop"), "registration", obj("id", reg.optInt("id"), "status", reg.optString("status"),
                        "participant", personaAttributes(row("personas", reg.optInt("persona_id")))), "record", record(reg));
        for (String key : new String[] {"rank", "game_sets_won", "game_sets_tied"}) if (mr.has(key)) put(o, key, mr.opt(key));
        return o;
    }

    static JSONObject notification(JSONObject n) {
        JSONObject related = obj("resource_type", n.optString("resource_type"), "id", n.optInt("resource_id"));
        JSONObject mr = row("match_registrations", n.optInt("resource_id"));
        if (n.optString("resource_type").equals("MatchRegistration") && mr != null) {
            put(related, "match", obj("id", mr.optInt("match_id"), "event_id", row("matches", mr.optInt("match_id")).optInt("event_id")));
        }
        JSONObject o = obj("id", n.optInt("id"), "message", n.optString("message"), "created_at", n.optString("created_at"),
                "notification_type", n.optString("notification_type"), "read", n.optBoolean("read"), "related", related);
        JSONObject request = row("requests", n.optInt("request_id"));
        if (request != null) put(o, "request", request(request));
        return o;
    }

    static JSONObject request(JSONObject r) {
        return obj("id", r.optInt("id"), "request_token", r.optString("token"), "status", r.optString("status"),
                "invitation_type", r.optString("invitation_type"), "event_id", r.optInt("event_id"), "persona_id", r.optInt("persona_id"));
    }

    // ---- standings, computed from decided matches (results confirmed, or the match completed) ----

    static List<JSONObject> decided(JSONObject reg) {
        return rows("match_registrations", "registration_id", reg.optInt("id")).stream().filter(mr -> {
            JSONObject m = row("matches", mr.optInt("match_id"));
            return m.optString("result_status").equals("confirmed") || m.optString("status").equals("completed");
        }).collect(Collectors.toList());
    }

    /** 3 points for each opponent ranked below, 1 for each tied with. */
    static int points(JSONObject reg) {
        int points = 0;
        for (JSONObject mr : decided(reg)) {
            for (JSONObject other : rows("match_registrations", "match_id", mr.optInt("match_id"))) {
                if (other != mr && other.optInt("rank", 99) > mr.optInt("rank", 99)) points += 3;
                if (other != mr && other.optInt("rank", 99) == mr.optInt("rank", 99)) points += 1;
            }
        }
        return points;
    }

    /** 1 for the most points in the event, 0 until a match is decided. */
    static int standing(JSONObject reg) {
        if (decided(reg).isEmpty()) return 0;
        int points = points(reg);
        return 1 + (int) rows("registrations", "event_id", reg.optInt("event_id")).stream().filter(r -> points(r) > points).count();
    }

    static JSONObject record(JSONObject reg) {
        List<JSONObject> mrs = decided(reg);
        int wins = (int) mrs.stream().filter(mr -> mr.optInt("rank") == 1).count();
        return obj("num_matches", mrs.size(), "num_match_wins", wins, "match_win_ratio", mrs.isEmpty() ? 0.0 : (double) wins / mrs.size(),
                "elo_rating", 1500 + 25 * (2 * wins - mrs.size()), "rank", standing(reg));
    }

    // ---- v3 (JSON:API) documents ----

    /** Builds {data, included, meta}; relationships named in include (dotted paths) are added to included. */
    static class Doc {
        JSONArray included = new JSONArray();
        Set<String> seen = new HashSet<>();
        Set<String> include = new HashSet<>();

        Doc(String include) {
            if (include != null) for (String path : include.split(",")) this.include.add(path);
        }

        JSONObject resource(String type, JSONObject row, String path) {
            JSONObject attributes;
            JSONObject relationships = new JSONObject();
            int id = id(type, row);
            switch (type) {
                case "events":
                    attributes = eventAttributes(row);
                    JSONObject f = row("game_formats", row.optInt("format_id"));
                    relate(relationships, path, "game", "games", row("games", f.optInt("game_id")));
                    relate(relationships, path, "game_format", "game_formats", f);
                    relate(relationships, path, "host", "personas", row("personas", row.optInt("host_id")));
                    relate(relationships, path, "venue", "personas", row("personas", row.optInt("venue_id")));
                    relate(relationships, path, "location", "locations", eventLocation(row));
                    break;
                case "personas":
                    attributes = personaAttributes(row);
                    relate(relationships, path, "location", "locations", row("locations", row.optInt("location_id")));
                    relate(relationships, path, "owner", "personas", row("personas", row.optInt("owner_id")));
                    break;
                case "games":
                    attributes = game(row);
                    break;
                case "game_formats":
                    attributes = format(row);
                    break;
                case "registrations":
                    attributes = obj("status", row.optString("status"), "standing", standing(row), "event_id", row.optInt("event_id"));
                    relate(relationships, path, "participant", "personas", row("personas", row.optInt("persona_id")));
                    relate(relationships, path, "stage_status", "stage_statuses", new JSONObject[] {row});
                    break;
                case "stage_statuses":
                    attributes = obj("tournament_points", points(row));
                    break;
                case "rounds":
                    attributes = obj("name", row.optString("name"), "event_id", row.optInt("event_id"));
                    break;
                case "matches":
                    attributes = obj("name", row.optString("name"), "status", row.optString("status"),
                            "result_status", row.optString("result_status"));
                    relate(relationships, path, "clock", "clocks", row);
                    relate(relationships, path, "playfield", "playfields", row);
                    relate(relationships, path, "assignments", "assignments",
                            rows("match_registrations", "match_id", id).toArray(new JSONObject[0]));
                    break;
                case "clocks":
                    attributes = obj("elapsed", row.optInt("clock"));
                    break;
                case "playfields":
                    attributes = obj("name", row.optString("playfield"));
                    break;
                case "assignments":
                    attributes = matchRegistration(row);
                    attributes.remove("registration");
                    attributes.remove("record");
                    relate(relationships, path, "registration", "registrations", row("registrations", row.optInt("registration_id")));
                    break;
                default: // locations
                    attributes = new JSONObject();
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        put(attributes, key, row.opt(key));
                    }
            }
            attributes.remove("id");
            return obj("id", String.valueOf(id), "type", type, "attributes", attributes, "relationships", relationships);
        }

        /** target is a row (to-one), null (to-one, empty) or an array of rows (to-many). */
        void relate(JSONObject relationships, String path, String name, String type, Object target) {
            String full = path.isEmpty() ? name : path + "." + name;
            Object data;
            if (target instanceof JSONObject[]) {
                JSONArray refs = new JSONArray();
                for (JSONObject row : (JSONObject[]) target) refs.put(reference(type, row, full));
                data = refs;
            } else {
                data = target == null ? null : reference(type, (JSONObject) target, full);
            }
            put(relationships, name, obj("data", data));
        }

        JSONObject reference(String type, JSONObject row, String path) {
            String id = String.valueOf(id(type, row));
            if (include.contains(path) && seen.add(type + id)) included.put(resource(type, row, path));
            return obj("id", id, "type", type);
        }

        /** Clocks, playfields and stage statuses live inside their match or registration row. */
        static int id(String type, JSONObject row) {
            switch (type) {
                case "clocks": return sub(row, "clock_id");
                case "playfields": return sub(row, "playfield_id");
                case "stage_statuses": return sub(row, "stage_status_id");
                default: return row.optInt("id");
            }
        }
    }
}
