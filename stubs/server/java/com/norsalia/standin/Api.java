// Stand-in for the app's backend: the endpoints of StandInServer (shared/notes/api.md). Each reply
// is computed from the Store and each write changes it.
package com.norsalia.standin;

import static com.norsalia.standin.Store.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

class Api {

    static final int PAGE_SIZE = 20;

    /** An error reply: {"errors":{"full_messages":[message]}}. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }

        JSONObject body() {
            return obj("errors", obj("full_messages", new JSONArray().put(getMessage())));
        }
    }

    static Object route(StandInServer.Req r) throws Exception {
        // "PUT /v2/events/12/registrations/7/check_in" is routed as "PUT v2/events/:id/registrations/:id/check_in", ids [12, 7].
        List<Integer> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(r.method).append(' ');
        for (String segment : r.path.substring(1).split("/")) {
            if (segment.matches("\\d+")) ids.add(Integer.valueOf(segment));
            key.append(segment.matches("\\d+") ? ":id" : segment).append('/');
        }
        String route = key.substring(0, key.length() - 1);
        int id = ids.isEmpty() ? 0 : ids.get(0);
        JSONObject b = r.body;
        JSONObject ev = b.optJSONObject("event") != null ? b.optJSONObject("event") : new JSONObject();

        switch (route) {
            case "POST stand-in/reset": load(); return obj("reset", true);
            // No API key is checked here, unlike the Google Geocoding API, which answers
            // REQUEST_DENIED without a valid key.
            case "GET maps/api/geocode/json": return geocode(String.valueOf(r.query.get("address")).trim().toLowerCase());
            case "GET uploads/:id": return need(uploads.get(id));
            case "POST v2/auth/password":
                if (user(b.optString("email")) == null) throw new Fail(404, "Unable to find user with email '" + b.optString("email") + "'.");
                return obj("success", true, "message", "An email has been sent to " + b.optString("email"));
            case "POST v2/auth/sign_in": {
                JSONObject user = user(b.optString("email"));
                if (user == null || !user.optString("password").equals(b.optString("password"))) {
                    throw new Fail(401, "Invalid login credentials. Please try again.");
                }
                r.signIn(user);
                return userView(user);
            }
            case "POST v2/auth": {
                String email = b.optString("email").trim();
                String password = b.optString("password");
                String nickname = b.optString("nickname").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(422, "Email is not an email");
                if (user(email) != null) throw new Fail(422, "Email has already been taken");
                if (password.length() < 8) throw new Fail(422, "Password is too short (minimum is 8 characters)");
                if (!password.equals(b.optString("password_confirmation"))) throw new Fail(422, "Password confirmation doesn't match Password");
                if (nickname.isEmpty()) throw new Fail(422, "Nickname can't be blank");
                int persona = insert("personas", obj("name", nickname, "persona_type", "individual")).optInt("id");
                JSONObject user = insert("users", obj("email", email, "password", password, "formal_name", b.optString("formal_name"),
                        "birthdate", b.optString("birthdate"), "persona_ids", new JSONArray().put(persona), "adopted", persona));
                r.signIn(user);
                return obj("status", "success", "data", userView(user));
            }
        }
        if (r.user == null) throw new Fail(401, "You need to sign in or sign up before continuing.");
        JSONObject u = r.user;

        switch (route) {
            // ---- v3 lists (JSON:API) ----
            case "GET v3/events": return page3(r, "events", events(r).stream().map(e -> event(e, u)).collect(Collectors.toList()));
            case "GET v3/games": return page3(r, "games", named(r, rows("games", null, 0)).stream().map(Store::game).collect(Collectors.toList()));
            case "GET v3/venues": return page3(r, "personas", named(r, personas("venue")).stream().map(Store::persona).collect(Collectors.toList()));
            case "GET v3/registrations": // by standing, unranked last; stage_status is always included
                return page3(r, "registrations", rows("registrations", "event_id", number(r, "event_id")).stream()
                        .sorted(Comparator.comparingInt(x -> standing(x) == 0 ? Integer.MAX_VALUE : standing(x)))
                        .map(x -> with(registration(x), "standing", standing(x), "participant", persona(row("personas", x.optInt("persona_id"))),
                                "stage_status", new JSONArray().put(obj("id", sub(x, "stage_status_id"), "tournament_points", points(x)))))
                        .collect(Collectors.toList()));
            case "GET v3/rounds": return page3(r, "rounds", rows("rounds", "event_id", number(r, "event_id")));
            case "GET v3/matches": // assignments are the v3 name of match_registrations
                return page3(r, "matches", rows("matches", "round_id", number(r, "round_id")).stream()
                        .filter(m -> m.optInt("event_id") == number(r, "event_id")).map(Store::match)
                        .map(m -> put(m, "assignments", m.remove("match_registrations"))).collect(Collectors.toList()));

            // ---- v2 reads ----
            case "GET v2": return page(r, new ArrayList<>());
            case "GET v2/personas": {
                List<JSONObject> list = "true".equals(r.query.get("owned"))
                        ? personaIds(u).stream().map(i -> row("personas", i)).collect(Collectors.toList()) : personas(r.query.get("persona_type"));
                return page(r, named(r, list).stream().map(Store::persona).collect(Collectors.toList()));
            }
            case "GET v2/personas/:id": return persona(need(row("personas", id)));
            case "GET v2/games": {
                List<JSONObject> list = named(r, rows("games", null, 0));
                list.removeIf(g -> r.query.containsKey("game_type") && !g.optString("game_type").equals(r.query.get("game_type")));
                return page(r, list.stream().map(Store::game).collect(Collectors.toList()));
            }
            case "GET v2/game_formats":
                return page(r, rows("game_formats", "game_id", number(r, "game_id")).stream()
                        .map(f -> put(format(f), "game", game(row("games", f.optInt("game_id"))))).collect(Collectors.toList()));
            case "GET v2/events/:id": return event(need(row("events", id)), u);
            case "GET v2/events/:id/matches": // the participant's matches, the current (latest) one last
                return page(r, rows("matches", "event_id", id).stream()
                        .filter(m -> rows("match_registrations", "match_id", m.optInt("id")).stream().anyMatch(mr -> personaOf(mr) == number(r, "participant_id")))
                        .map(Store::match).collect(Collectors.toList()));
            case "GET v2/matches/:id": return match(need(row("matches", id)));
            case "GET v2/notifications":
                return page(r, rows("notifications", "user_id", u.optInt("id")).stream().map(Store::notification)
                        .sorted(Comparator.comparing((JSONObject n) -> n.optString("created_at")).reversed()).collect(Collectors.toList()));

            // ---- personas (multipart) ----
            case "POST v2/personas": {
                JSONObject p = insert("personas", editPersona(r, obj("persona_type", "individual")));
                u.getJSONArray("persona_ids").put(p.optInt("id"));
                put(u, "adopted", p.optInt("id"));
                return obj("persona", persona(p));
            }
            case "PUT v2/personas/:id": return obj("persona", persona(editPersona(r, mine(u, "personas", id))));
            case "PUT v2/personas/:id/adopt": {
                JSONObject p = mine(u, "personas", id);
                put(u, "adopted", id);
                return persona(p);
            }

            // ---- events ----
            case "POST v2/events": {
                JSONObject f = row("game_formats", ev.has("variation_attributes") ? ev.getJSONObject("variation_attributes").optInt("game_format_id") : 0);
                if (ev.optString("name").trim().isEmpty()) throw new Fail(422, "Name can't be blank");
                if (f == null) throw new Fail(422, "Game format must exist");
                if (!owns(u, ev.optInt("owner_id"))) throw new Fail(422, "Owner must be one of your personas");
                JSONObject e = insert("events", obj("user_id", u.optInt("id"), "host_id", ev.optInt("owner_id"), "format_id", f.optInt("id"),
                        "variation", ev.getJSONObject("variation_attributes"), "start_time", null, "end_time", null));
                return event(edit(e, ev), u);
            }
            case "PUT v2/events/:id": return event(edit(mine(u, "events", id), ev), u);
            case "PUT v2/events/:id/publish": return event(put(mine(u, "events", id), "published", true), u);
            case "PUT v2/events/:id/open": return event(put(mine(u, "events", id), "registration_open", true), u);
            case "PUT v2/events/:id/close": return event(put(mine(u, "events", id), "registration_open", false), u);
            case "PUT v2/events/:id/cancel": {
                JSONObject e = mine(u, "events", id);
                if (b.has("password") && !b.optString("password").equals(u.optString("password"))) throw new Fail(422, "Password is incorrect");
                return event(with(e, "cancelled", true, "registration_open", false, "check_in_open", false), u);
            }
            case "PUT v2/events/:id/invite": { // a registration request, and a notification for the persona's user
                JSONObject e = mine(u, "events", id);
                JSONArray personaIds = b.getJSONObject("request").getJSONArray("persona_ids");
                JSONArray made = new JSONArray();
                for (int i = 0; i < personaIds.length(); i++) {
                    JSONObject p = need(row("personas", personaIds.optInt(i)));
                    JSONObject q = insert("requests", obj("token", UUID.randomUUID().toString(), "status", "pending", "invitation_type",
                            b.getJSONObject("request").optString("invitation_type"), "event_id", id, "persona_id", p.optInt("id")));
                    for (JSONObject owner : tables.get("users").values()) {
                        if (owns(owner, p.optInt("id"))) {
                            insert("notifications", obj("user_id", owner.optInt("id"), "notification_type", "registration_request",
                                    "message", row("personas", e.optInt("host_id")).optString("name") + " invited " + p.optString("name") + " to " + e.optString("name"),
                                    "created_at", time(new Date()), "resource_type", "Event", "resource_id", id, "request_id", q.optInt("id")));
                        }
                    }
                    made.put(request(q));
                }
                return obj("data", made);
            }

            // ---- registrations ----
            case "PUT v2/events/:id/register": { // free, or paid with a nonce: confirmed; paid in cash: pending_payment
                JSONObject e = need(row("events", id));
                if (!owns(u, ev.optInt("persona_id"))) throw new Fail(422, "Persona must be one of yours");
                if (!e.optBoolean("registration_open") || e.optBoolean("cancelled")) throw new Fail(422, "Registration is closed");
                if (registrationOf(e, ev.optInt("persona_id")) != null) throw new Fail(422, "Persona is already registered for this event");
                return registration(register(e, ev.optInt("persona_id"), !ev.optString("payment_nonce").isEmpty()));
            }
            case "PUT v2/registrations/:id/pay": return registration(put(mine(u, "registrations", id), "status", "confirmed"));
            case "PUT v2/events/:id/registrations/:id/check_in": {
                JSONObject reg = mine(u, "registrations", ids.get(1));
                if (reg.optInt("event_id") != id || !row("events", id).optBoolean("check_in_open")) throw new Fail(422, "Check in is not open");
                return registration(put(reg, "status", "checked_in"));
            }

            // ---- matches ----
            case "PUT v2/matches/:id/results": {
                JSONObject m = need(row("matches", id));
                List<JSONObject> mrs = rows("match_registrations", "match_id", id);
                if (mrs.stream().noneMatch(mr -> owns(u, personaOf(mr))) && !hosts(u, row("events", m.optInt("event_id")))) {
                    throw new Fail(403, "You are not playing in this match");
                }
                if (Arrays.asList("unposted", "posted", "completed").contains(m.optString("status"))) {
                    throw new Fail(422, "Results cannot be submitted for this match");
                }
                JSONArray results = b.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    JSONObject mr = need(row("match_registrations", result.optInt("match_registration_id")));
                    for (String k : new String[] {"rank", "game_sets_won", "game_sets_tied", "drop"}) if (result.has(k)) put(mr, k, result.opt(k));
                }
                for (JSONObject mr : mrs) {
                    if (results.getJSONObject(0).has("game_sets_won")) { // two players: the game sets won give the ranks
                        put(mr, "rank", 1 + mrs.stream().filter(o -> o.optInt("game_sets_won") > mr.optInt("game_sets_won")).count());
                    }
                    put(mr, "result_status", owns(u, personaOf(mr)) ? "submitted" : "pending");
                }
                return match(put(m, "result_status", "submitted"));
            }
            case "PUT v2/match_registrations/:id/confirm_results":
            case "PUT v2/match_registrations/:id/dispute_results": {
                JSONObject mr = need(row("match_registrations", id));
                if (!owns(u, personaOf(mr))) throw new Fail(403, "This is not your match");
                JSONObject m = row("matches", mr.optInt("match_id"));
                boolean confirm = route.endsWith("confirm_results");
                put(mr, "result_status", confirm ? "confirmed" : "disputed");
                boolean agreed = rows("match_registrations", "match_id", m.optInt("id")).stream()
                        .allMatch(o -> Arrays.asList("submitted", "confirmed").contains(o.optString("result_status")));
                return match(put(m, "result_status", !confirm ? "disputed" : agreed ? "confirmed" : m.optString("result_status")));
            }

            // ---- notifications and requests ----
            case "PUT v2/notifications/:id/read": {
                JSONObject n = row("notifications", id);
                if (n == null || n.optInt("user_id") != u.optInt("id")) throw new Fail(404, "Notification not found");
                return notification(put(n, "read", true));
            }
            case "PUT v2/requests/accept": // accepting registers the invited persona
            case "PUT v2/requests/decline": {
                JSONObject q = need(tables.get("requests").values().stream()
                        .filter(x -> x.optString("token").equals(b.optString("request_token"))).findFirst().orElse(null));
                if (!owns(u, q.optInt("persona_id"))) throw new Fail(403, "This request is not for you");
                if (!q.optString("status").equals("pending")) throw new Fail(422, "You have already " + q.optString("status") + " this request.");
                JSONObject e = row("events", q.optInt("event_id"));
                if (route.endsWith("accept") && registrationOf(e, q.optInt("persona_id")) == null) register(e, q.optInt("persona_id"), false);
                return request(put(q, "status", route.endsWith("accept") ? "accepted" : "declined"));
            }
        }
        throw new Fail(404, "Not found: " + r.method + " " + r.path);
    }

    // ---- helpers ----

    static <T> T need(T found) {
        if (found == null) throw new Fail(404, "Not found");
        return found;
    }

    static JSONObject user(String email) {
        return tables.get("users").values().stream().filter(x -> x.optString("email").equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    static int number(StandInServer.Req r, String key) {
        String value = r.query.get(key);
        return value != null && value.matches("\\d+") ? Integer.parseInt(value) : -1;
    }

    /** A persona, event or registration the user may change: its own, or (events) hosted or created by it. */
    static JSONObject mine(JSONObject user, String table, int id) {
        JSONObject row = need(row(table, id));
        int persona = table.equals("personas") ? id : row.optInt(table.equals("events") ? "host_id" : "persona_id");
        if (!owns(user, persona) && row.optInt("user_id") != user.optInt("id")) throw new Fail(403, "You may not change this");
        return row;
    }

    static JSONObject register(JSONObject e, int personaId, boolean paid) {
        return insert("registrations", obj("event_id", e.optInt("id"), "persona_id", personaId, "status", paid || fee(e) <= 0 ? "confirmed" : "pending_payment"));
    }

    static int personaOf(JSONObject matchRegistration) {
        return row("registrations", matchRegistration.optInt("registration_id")).optInt("persona_id");
    }

    static List<JSONObject> personas(String type) {
        List<JSONObject> list = rows("personas", null, 0);
        list.removeIf(p -> type != null && !p.optString("persona_type").equals(type));
        return list;
    }

    /** q: a case-insensitive search in the name. */
    static List<JSONObject> named(StandInServer.Req r, List<JSONObject> list) {
        String q = String.valueOf(r.query.get("q")).trim().toLowerCase();
        list.removeIf(x -> r.query.containsKey("q") && !x.optString("name").toLowerCase().contains(q));
        return list;
    }

    /**
     * The event filters. relevant: published, not completed; live: that, with rounds. Cancelled events
     * are never listed, unpublished ones only to their hosts. latitude/longitude/distance are ignored.
     */
    static List<JSONObject> events(StandInServer.Req r) {
        String status = String.valueOf(r.query.get("status"));
        JSONObject owner = row("users", number(r, "user_id"));
        List<JSONObject> list = named(r, rows("events", null, 0));
        list.removeIf(e -> e.optBoolean("cancelled") || !e.optBoolean("published") && !hosts(r.user, e)
                || status.matches("relevant|live") && (!e.optBoolean("published") || e.optBoolean("completed"))
                || status.equals("live") && rows("rounds", "event_id", e.optInt("id")).isEmpty()
                || r.query.containsKey("participant_id") && rows("registrations", "event_id", e.optInt("id")).stream()
                        .noneMatch(x -> x.optInt("persona_id") == number(r, "participant_id"))
                || r.query.containsKey("user_id") && (owner == null || !hosts(owner, e))
                || r.query.containsKey("venue_id") && e.optInt("venue_id") != number(r, "venue_id")
                || r.query.containsKey("game_id") && row("game_formats", e.optInt("format_id")).optInt("game_id") != number(r, "game_id"));
        if ("start_time".equals(r.query.get("sort"))) list.sort(Comparator.comparing(e -> e.optString("start_time")));
        return list;
    }

    /** A v2 list: {"data": [...]} with the X-Limit and X-Total headers; "page" picks the page. */
    static JSONObject page(StandInServer.Req r, List<JSONObject> all) {
        r.exchange.getResponseHeaders().set("X-Limit", String.valueOf(PAGE_SIZE));
        r.exchange.getResponseHeaders().set("X-Total", String.valueOf(all.size()));
        return obj("data", new JSONArray(slice(all, number(r, "page"))));
    }

    /** A v3 list of v2 views as JSON:API: data, included (per the include parameter) and meta.page; "page[number]" picks the page. */
    static JSONObject page3(StandInServer.Req r, String type, List<JSONObject> views) {
        Doc doc = new Doc(r.query.get("include") + ",stage_status");
        JSONArray data = new JSONArray();
        for (JSONObject view : slice(views, number(r, "page[number]"))) data.put(doc.resource(type, view, ""));
        return obj("data", data, "included", doc.included, "meta", obj("page", obj("size", PAGE_SIZE, "total", views.size())));
    }

    static List<JSONObject> slice(List<JSONObject> all, int page) {
        int from = Math.min(all.size(), (Math.max(1, page) - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    /** The seed's addresses and every named location that contain the text. */
    static JSONObject geocode(String text) {
        JSONArray results = new JSONArray();
        List<Object> known = new ArrayList<>();
        for (int i = 0; i < addresses.length(); i++) known.add(addresses.opt(i));
        for (JSONObject l : tables.get("locations").values()) known.add(l.opt("name"));
        // Each result carries only formatted_address, found by a plain substring match, while
        // Google Geocoding results also give geometry, address components and a place id.
        for (Object a : known) if (!text.isEmpty() && a.toString().toLowerCase().contains(text)) results.put(obj("formatted_address", a));
        return obj("results", results, "status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
    }

    /** persona[name], persona[gender] and an optional persona[headshot_attributes][image], kept and served at /uploads/{id}. */
    static JSONObject editPersona(StandInServer.Req r, JSONObject p) {
        if (r.field("persona[name]") != null) put(p, "name", r.field("persona[name]").trim());
        if (r.field("persona[gender]") != null) put(p, "gender", r.field("persona[gender]"));
        if (p.optString("name").isEmpty()) throw new Fail(422, "Name can't be blank");
        if (r.parts.containsKey("persona[headshot_attributes][image]")) {
            uploads.put(nextId(), r.parts.get("persona[headshot_attributes][image]"));
            put(p, "headshot", StandInServer.BASE + "/uploads/" + lastId);
        }
        return p;
    }

    /**
     * name; venue_id; location_attributes as Rails nested attributes (_destroy, id, online, name);
     * ical_schedule ("DTSTART;TZID=America/New_York:20240501T1800\nDTEND;TZID=...", or "_destroy").
     */
    static JSONObject edit(JSONObject e, JSONObject ev) throws Exception {
        if (ev.has("name") && ev.optString("name").trim().isEmpty()) throw new Fail(422, "Name can't be blank");
        if (ev.has("name")) put(e, "name", ev.optString("name").trim());
        if (ev.has("venue_id")) {
            JSONObject venue = row("personas", ev.optInt("venue_id"));
            put(e, "venue_id", venue == null ? null : venue.optInt("id"));
            if (venue != null) with(e, "location_id", null, "online", false);
        }
        JSONObject la = ev.optJSONObject("location_attributes");
        if (la != null && la.optBoolean("online") && !la.optBoolean("_destroy")) {
            with(e, "location_id", insert("locations", obj("name", null, "online", true)).optInt("id"), "venue_id", null, "online", true);
        } else if (la != null) {
            JSONObject own = la.optInt("id") == e.optInt("location_id") ? row("locations", la.optInt("id")) : null;
            boolean named = !la.optBoolean("_destroy") && !la.isNull("name");
            JSONObject location = !named ? null : own != null ? own : insert("locations", new JSONObject());
            if (named) with(location, "name", la.optString("name"), "online", false);
            with(e, "location_id", named ? location.optInt("id") : null, "online", false);
            if (named) put(e, "venue_id", null);
        }
        for (String key : ev.has("ical_schedule") ? new String[] {"start", "end"} : new String[0]) {
            Matcher m = Pattern.compile("DT" + key.toUpperCase() + ";TZID=([^:]*):(\\d{8}T\\d{4})").matcher(ev.optString("ical_schedule"));
            SimpleDateFormat local = new SimpleDateFormat("yyyyMMdd'T'HHmm");
            boolean found = m.find();
            if (found) local.setTimeZone(TimeZone.getTimeZone(m.group(1)));
            put(e, key + "_time", found ? time(local.parse(m.group(2))) : null);
        }
        return e;
    }
}
