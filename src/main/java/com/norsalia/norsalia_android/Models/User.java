/*
 * Holds the signed-in user's credentials and persona list in a single process-wide instance that
 * getInstance creates lazily. Login data arrives through the plain setters. Personas arrive
 * through setPersonasWithAdoptions or setPersonasWithPersonas, which replace the persona and id
 * lists and may pick the current persona. getPersonas, userOwns and getCurrentPersonaType read
 * that state, so one of those setters must run first; clearUser resets most of it.
 */
package com.norsalia.norsalia_android.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User
{

    private String email;
    private String password;

    private String authenticationToken;
    private String client;
    private String uid;

    private Integer userId;
    /**
     * Filled on the first getInstance call; the constructor is private, so that call is the only
     * place an instance is made.
     */
    private static User user = null;

    private JSONObject currentPersona;
    private Integer currentPersonaId;
    private JSONArray personas;
    /**
     * Ids kept alongside the persona list and used by userOwns; when built from adoptions, a
     * persona without an id is kept in personas but left out here.
     */
    private List<Integer> allPersonaIds;

    private User() {}

    public static User getInstance()
    {
        if (user == null)
        {
            user = new User();
        }
        return user;
    }

    public void setEmail(String enteredEmail)
    {
        this.email = enteredEmail;
    }

    public void setPassword(String enteredPassword)
    {
        this.password = enteredPassword;
    }

    public String getEmail()
    {
        return this.email;
    }

    public String getPassword()
    {
        return this.password;
    }

    public String getUid()
    {
        return this.uid;
    }

    public String getAuthenticationToken()
    {
        return this.authenticationToken;
    }

    public String getClient()
    {
        return this.client;
    }

    public void setUid(String enteredUid)
    {
        this.uid = enteredUid;
    }

    public void setAuthenticationToken(String enteredAuthenticationToken)
    {
        this.authenticationToken = enteredAuthenticationToken;
    }

    public void setClient(String enteredClient)
    {
        this.client = enteredClient;
    }


    public JSONObject getCurrentPersona()
    {
        return currentPersona;
    }

    public Integer getCurrentPersonaId()
    {
        return currentPersonaId;
    }

    public Integer getUserId()
    {
        return userId;
    }

    /****************************************************************************/

    public void setPersonasWithAdoptions(JSONObject currentUser)
    {
        List<Integer> tempPersonaIds = new ArrayList<>();
        JSONArray tempPersonas = new JSONArray();
        // The lists are replaced only after the whole loop finishes. A JSONException keeps the
        // previous lists, although userId and the current persona may already have changed.
        try
        {
            if (currentUser.has("id"))
            {
                userId = currentUser.getInt("id");
            }
            if (currentUser.has("adoptions"))
            {
                JSONArray adoptionsArray = currentUser.getJSONArray("adoptions");
                for (int i = 0; i < adoptionsArray.length(); i++)
                {
                    JSONObject adoption = adoptionsArray.getJSONObject(i);
                    if (adoption.has("persona"))
                    {
                        JSONObject persona = adoption.getJSONObject("persona");
                        tempPersonas.put(persona);
                        if (persona.has("id"))
                        {
                            int currentId = persona.getInt("id");
                            tempPersonaIds.add(currentId);
                        }
                    }
                    // An adoption marked adopted becomes the current persona, and if several are
                    // marked, the last one wins; adopted with no persona object throws and is
                    // caught below.
                    if (adoption.has("adopted"))
                    {
                        boolean adopted = adoption.getBoolean("adopted");
                        if (adopted)
                        {
                            JSONObject adoptedPersona = adoption.getJSONObject("persona");
                            setCurrentPersona(adoptedPersona);
                        }
                    }
                }
            }
            allPersonaIds = tempPersonaIds;
            personas = tempPersonas;

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A missing "id" is stored as 0. The first entry becomes the current persona, with its id,
     * only when none is set.
     */
    public void setPersonasWithPersonas(JSONArray enteredPersonas)
    {
        List<Integer> tempPersonaIds = new ArrayList<>();
        JSONArray tempPersonas = new JSONArray();
        for (int i = 0; i < enteredPersonas.length(); i++)
        {
            JSONObject tempPersona = enteredPersonas.optJSONObject(i);
            if (tempPersona != null)
            {
                int tempId = tempPersona.optInt("id");
                tempPersonaIds.add(tempId);
                tempPersonas.put(tempPersona);
                if (i == 0 && this.currentPersona == null)
                {
                    setCurrentPersona(tempPersona);
                }
            }
        }
        allPersonaIds = tempPersonaIds;
        personas = tempPersonas;
    }

    public void setCurrentPersona(JSONObject enteredPersona)
    {
        currentPersona = enteredPersona;
        setCurrentPersonaId();
    }

    private void setCurrentPersonaId()
    {
        try
        {
            // An id that is missing or not an int is swallowed, leaving the previous
            // currentPersonaId in place.
            currentPersonaId = currentPersona.getInt("id");
        } catch (JSONException e) {}
    }

    public JSONArray getPersonas()
    {
        return this.personas;
    }

    /**
     * Strings other than individual, team or venue map to no type and never match.
     */
    public JSONArray getPersonas(PersonaType pType)
    {
        JSONArray tempPersonas = new JSONArray();
        // Requires personas to have been set by one of the persona setters; clearUser sets it back
        // to null.
        for(int i = 0; i < this.personas.length(); i++)
        {
            PersonaType tempPersonaType = null;
            JSONObject tempPersona = this.personas.optJSONObject(i);
            if(tempPersona!= null)
            {
                String personaTypeString = tempPersona.optString("persona_type");
                if (personaTypeString.equals("individual"))
                {
                    tempPersonaType = PersonaType.INDIVIDUAL;
                } else if (personaTypeString.equals("team"))
                {
                    tempPersonaType = PersonaType.TEAM;
                } else if (personaTypeString.equals("venue"))
                {
                    tempPersonaType = PersonaType.VENUE;
                }
                if (tempPersonaType != null && tempPersonaType == pType)
                {
                    tempPersonas.put(tempPersona);
                }
            }
        }
        return tempPersonas;
    }


    public boolean userOwns(int personaId)
    {
        for(int i =0; i < allPersonaIds.size(); i++)
        {
            // Linear scan over the ids from the last persona setter, which must have run first.
            if(allPersonaIds.get(i) == personaId)
            {
                return true;
            }
        }
        return false;
    }

    public String getCurrentPersonaType()
    {
        return currentPersona.optString("persona_type");
    }

    public String getPersonaType(JSONObject persona)
    {
        // A null persona yields individual; a persona without the key yields an empty string.
        String personaType = "individual";
        if(persona!= null)
        {
            personaType = persona.optString("persona_type");
        }
        return personaType;
    }

    public void clearUser()
    {
        // email, password and currentPersonaId are not reset here.
        authenticationToken = null;
        client = null;
        userId = null;
        uid = null;
        currentPersona = null;
        allPersonaIds = null;
        personas = null;
    }

    /****************************************************************************/

    public enum PersonaType
    {
        INDIVIDUAL,
        TEAM,
        VENUE
    }
}
