/*
 * Loads User first from the sign-in reply shape, where each adoption wraps a persona, and then
 * from a plain persona array. It checks the persona list, the current persona, the lists by type
 * and ownership. Both tests use User.getInstance, and clearUser runs before the second data set is
 * loaded.
 */
package com.norsalia.norsalia_android.Models;

import com.norsalia.norsalia_android.Models.User.PersonaType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The user's personas as the sign-in reply gives them, and the ownership checks built on them. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void adoptionsGiveThePersonasTheCurrentOneAndOwnership() throws Exception {
        User user = User.getInstance();
        // The fifth adoption has no persona, and the robot persona has a type outside the three
        // that are queried.
        user.setPersonasWithAdoptions(new JSONObject("{id:1,adoptions:["
                + "{adopted:false,persona:{id:10,name:'Pat',persona_type:'individual'}},"
                + "{adopted:true,persona:{id:11,name:'Flippers',persona_type:'team'}},"
                + "{adopted:false,persona:{id:12,name:'Loft',persona_type:'venue'}},"
                + "{adopted:false,persona:{id:14,name:'Odd',persona_type:'robot'}},"
                + "{adopted:false}]}"));

        assertEquals(Integer.valueOf(1), user.getUserId());
        // The count is 4 because the adoption without a persona is skipped, while the robot
        // persona is kept.
        assertEquals(4, user.getPersonas().length());
        // The adopted entry becomes current even though it is second in the list.
        assertEquals(Integer.valueOf(11), user.getCurrentPersonaId());
        assertEquals("team", user.getCurrentPersonaType());

        // Each type list holds exactly its one persona, and the robot persona appears in none of
        // them.
        assertEquals("Pat", user.getPersonas(PersonaType.INDIVIDUAL).getJSONObject(0).getString("name"));
        assertEquals(1, user.getPersonas(PersonaType.INDIVIDUAL).length());
        assertEquals("Flippers", user.getPersonas(PersonaType.TEAM).getJSONObject(0).getString("name"));
        assertEquals(1, user.getPersonas(PersonaType.TEAM).length());
        assertEquals("Loft", user.getPersonas(PersonaType.VENUE).getJSONObject(0).getString("name"));
        assertEquals(1, user.getPersonas(PersonaType.VENUE).length());

        // Ownership is checked against the loaded persona ids: 12 is among them and 13 is not.
        assertTrue(user.userOwns(12));
        assertFalse(user.userOwns(13));

        // after a logout, a list of personas gives the current persona and its id
        user.clearUser();
        // With no adopted flag, the first persona becomes current. The second one has no
        // persona_type at all.
        user.setPersonasWithPersonas(new JSONArray("[{id:13,name:'Riley',persona_type:'individual'},{id:15,name:'Sam'}]"));
        assertEquals("Riley", user.getCurrentPersona().getString("name"));
        assertEquals(Integer.valueOf(13), user.getCurrentPersonaId());
    }

    @Test
    public void personaTypeIsIndividualOnlyForNoPersona() throws Exception {
        User user = User.getInstance();
        // A null persona gives "individual", while a persona with a type gets that type back
        // unchanged.
        assertEquals("individual", user.getPersonaType(null));
        assertEquals("venue", user.getPersonaType(new JSONObject("{persona_type:'venue'}")));
    }
}
