/*
 * Exercises ApiRequest's reply and error parsing by handing parseNetworkResponse and
 * parseNetworkError Volley responses built in the test. It also makes one real send through
 * VolleySingleton to a local HttpServer. Parsing returns a bundle with the body under jsonResponse
 * and the page count under maxPage. Along the way it copies any auth headers onto the user of the
 * singleton Norsalia.getInstance returns. The timeout test shows that a POST unanswered past the
 * request's timeout fails without being sent again.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.User;
import com.norsalia.norsalia_android.StandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** How every reply is read: the page count, the auth headers kept on the user, and an error's status. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    /**
     * A GET with empty listeners shared by the parsing tests; only its parse methods are called,
     * so it never reaches the network.
     */
    private final ApiRequest request = new ApiRequest(Request.Method.GET, "http://localhost:3001/v2/events", null, response -> {}, error -> {});

    /** Parses a reply as Volley hands it over (header names case-insensitive) and returns the bundle. */
    private JSONObject reply(int status, String body, String... headers) {
        // The header map compares names case-insensitively, as Volley's headers do, so "X-Total"
        // and "x-total" find the same entry.
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // headers are name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        // The response is marked as not a cache revalidation, and result holds the parsed bundle.
        return request.parseNetworkResponse(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), map, false)).result;
    }

    @Test
    public void pageCountComesFromMetaElseFromTheHeaders() throws Exception {
        // With no meta the page count comes from the headers: 45 items at 20 a page round up to 3.
        assertEquals(3, reply(200, "{data:[]}", "X-Total", "45", "X-Limit", "20").getInt("maxPage"));
        // meta outranks the headers: 31 at 10 a page rounds up to 4.
        assertEquals(4, reply(200, "{data:[],meta:{page:{size:10,total:31}}}", "X-Total", "45", "X-Limit", "20").getInt("maxPage"));
        // meta present without page details gives -1 rather than falling back to the headers.
        assertEquals(-1, reply(200, "{data:[],meta:{}}", "X-Total", "45", "X-Limit", "20").getInt("maxPage"));
        assertEquals(-1, reply(200, "{data:[]}").getInt("maxPage"));

        // A top-level array is wrapped under data, and 2 items at 20 a page make 1 page.
        JSONObject list = reply(200, "[{id:1},{id:2}]", "X-Total", "2", "X-Limit", "20");
        assertEquals(2, list.getJSONObject("jsonResponse").getJSONArray("data").length());
        assertEquals(1, list.getInt("maxPage"));

        // A 204 with an empty body gives a bundle with no jsonResponse.
        assertFalse(reply(204, "").has("jsonResponse"));
    }

    @Test
    public void authHeadersAreKeptFromRepliesThatCarryThem() {
        // The user the parsing writes auth headers onto, read back after each reply.
        User user = Norsalia.getInstance(RuntimeEnvironment.getApplication()).user;
        reply(200, "{}", "Access-Token", "token-1", "Uid", "player@example.com", "Client", "client-1");
        assertEquals("token-1", user.getAuthenticationToken());
        assertEquals("player@example.com", user.getUid());
        assertEquals("client-1", user.getClient());

        // the geocoder's reply has none of them
        reply(200, "{results:[],status:'ZERO_RESULTS'}", "Content-Type", "application/json");
        assertEquals("token-1", user.getAuthenticationToken());
        assertEquals("player@example.com", user.getUid());
        assertEquals("client-1", user.getClient());
    }

    @Test
    public void aCreateThatOutlastsTheTimeoutIsSentOnce() throws Exception {
        AtomicInteger received = new AtomicInteger();
        // Port 0 lets the system choose a free port, read back through getAddress for the request
        // URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", exchange -> {
            received.incrementAndGet();
            try {
                // The reply is held back for 3 seconds, longer than this request waits, so the
                // client gives up before the 201 arrives.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        slow.start();
        // A one-element array lets the error listener set a flag from inside its lambda.
        boolean[] failed = {false};
        VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(new ApiRequest(Request.Method.POST,
                "http://localhost:" + slow.getAddress().getPort() + "/v2/events", new JSONObject(), response -> {}, error -> failed[0] = true));
        StandIn.waitFor(() -> failed[0]);
        slow.stop(0);
        // One request received means the POST that timed out was not sent again.
        assertEquals(1, received.get());
    }

    @Test
    public void anErrorReplyKeepsItsStatusAndItsBodyAsTheMessage() {
        String body = "{\"errors\":[\"Invalid login credentials\"]}";
        // The error wraps a 401 response whose body is the JSON error text.
        VolleyError error = request.parseNetworkError(new VolleyError(
                new NetworkResponse(401, body.getBytes(StandardCharsets.UTF_8), new TreeMap<>(), false)));
        // The status code is kept on the request itself and can be read after parsing.
        assertEquals(401, request.getStatusCode());
        // The message is the raw body text, not a parsed error.
        assertEquals(body, error.getMessage());
    }
}
