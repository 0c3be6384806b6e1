/*
 * Checks that NewV3Parser.parseObject turns a JSON:API reply into plain JSONObjects. Attributes
 * are lifted beside id and type, and each relationship reference is swapped for the included
 * record with the same type and id. A list reply keeps its array under data. The replies are
 * written as lenient org.json literals, with unquoted keys and single-quoted strings, which
 * JSONObject accepts.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The JSON:API flattening every v3 list and page reads through. */
@RunWith(RobolectricTestRunner.class)
public class NewV3ParserTest {

    @Test
    public void anEntryIsFlattenedWithItsRelationshipsResolvedFromIncluded() throws Exception {
        // A persona and a game share id 20 in included, so the lookup must key on type as well as
        // id. No included record matches host (personas 16) or registration 999.
        JSONObject event = new NewV3Parser().parseObject(new JSONObject("{"
                + "data:{id:'50',type:'events',attributes:{name:'Chess Night'},relationships:{"
                + "  game:{data:{id:'20',type:'games'}},"
                + "  host:{data:{id:'16',type:'personas'}},"
                + "  owner:{data:{id:'20',type:'personas'}},"
                + "  location:{data:null},"
                + "  rounds:{data:[]},"
                + "  registrations:{data:[{id:'100',type:'registrations'},{id:'999',type:'registrations'}]}}},"
                + "included:["
                + "  {id:'20',type:'personas',attributes:{name:'Sam'}},"
                + "  {id:'20',type:'games',attributes:{name:'Chess'}},"
                + "  {id:'100',type:'registrations',attributes:{status:'confirmed'},"
                + "   relationships:{participant:{data:{id:'10',type:'personas'}}}},"
                + "  {id:'10',type:'personas',attributes:{name:'Pat'},relationships:{self:{data:{id:'10',type:'personas'}}}}]}"));

        assertEquals("50", event.getString("id"));
        assertEquals("events", event.getString("type"));
        // The attributes are merged onto the top level beside id and type, not kept under an
        // attributes key.
        assertEquals("Chess Night", event.getString("name"));
        // records of different types may share an id
        assertEquals("Chess", event.getJSONObject("game").getString("name"));
        assertEquals("Sam", event.getJSONObject("owner").getString("name"));
        // a reference that is not included stays as it came
        assertEquals("16", event.getJSONObject("host").getString("id"));
        // The unmatched host keeps only the fields its reference carried, so no attributes appear
        // on it.
        assertFalse(event.getJSONObject("host").has("name"));
        // A relationship whose data is null is dropped from the entry. An empty array, as in
        // rounds, stays an empty array.
        assertFalse(event.has("location"));
        assertEquals(0, event.getJSONArray("rounds").length());

        JSONArray registrations = event.getJSONArray("registrations");
        assertEquals(2, registrations.length());
        // Registration 999 has nothing in included, yet it keeps its place in the array as a bare
        // reference.
        assertEquals("999", registrations.getJSONObject(1).getString("id"));
        // Registration 100 is resolved, and then its own participant relationship is resolved from
        // included in turn.
        JSONObject participant = registrations.getJSONObject(0).getJSONObject("participant");
        assertEquals("confirmed", registrations.getJSONObject(0).getString("status"));
        assertEquals("Pat", participant.getString("name"));
        // records are expanded three layers deep, so a record that names itself still ends
        assertEquals("Pat", participant.getJSONObject("self").getString("name"));
        // Count the registration as the first expansion, participant as the second and its self as
        // the third. The self inside that is left as a reference with no name.
        assertFalse(participant.getJSONObject("self").getJSONObject("self").has("name"));
    }

    @Test
    public void aListComesBackUnderDataAndNoDataGivesAnEmptyObject() throws Exception {
        // The list item has no type and the reply carries a meta block, yet the item is still
        // flattened under data.
        JSONObject list = new NewV3Parser().parseObject(new JSONObject("{data:[{id:'20',attributes:{name:'Chess'}}],meta:{page:{size:10,total:1}}}"));
        assertEquals("Chess", list.getJSONArray("data").getJSONObject(0).getString("name"));

        // A reply with no data key, such as one holding only errors, yields an empty object, and a
        // null reply does the same instead of throwing.
        assertEquals(0, new NewV3Parser().parseObject(new JSONObject("{errors:[]}")).length());
        assertEquals(0, new NewV3Parser().parseObject(null).length());
    }
}
