/*
 * Flattens a JSON:API style reply into plain objects. parseObject stores the reply's "included"
 * list in a field and sends each "data" entry through parseEntry. parseEntry lifts attributes to
 * the top level and copies other keys unchanged. It also replaces each relationship reference with
 * its included record, parsed in turn up to MAX_LAYER deep. Because included is a field, one
 * instance parses one reply at a time, and each parseObject call replaces the list.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NewV3Parser{

    private JSONArray included;

    /**
     * Top-level entries are layer 0, so included records are expanded at layers 1 to 3. Records at
     * layer 3 keep their own relationships as raw references.
     */
    private static final int MAX_LAYER = 3;


    /**
     * Returns an empty object for a null reply, for a reply with no "data" key, or for a "data"
     * that is neither an array nor an object. An array comes back as {"data":[...]}, but a single
     * entry comes back flattened with no wrapper, so callers get two shapes.
     */
    JSONObject parseObject(JSONObject originalObject){
        JSONObject parsedObject = new JSONObject();

        if(originalObject == null || originalObject.opt("data") == null){
            return parsedObject;
        }

        included = originalObject.optJSONArray("included");
        Object data = originalObject.opt("data");

        if(data instanceof JSONArray){
            JSONArray entryArr = new JSONArray();
            for(int i = 0; i < ((JSONArray) data).length(); i++){
                JSONObject entry = ((JSONArray)data).optJSONObject(i);
                JSONObject parsedEntry = parseEntry(entry, 0);
                entryArr.put(parsedEntry);
            }
            try {
                parsedObject.put("data", entryArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(data instanceof JSONObject){
            parsedObject = parseEntry((JSONObject)data, 0);
        }

        return parsedObject;
    }


    /**
     * Every attribute value is stored with optString, so numbers, booleans and nested objects
     * become text. All keys share one map, so an attribute named like "id", "type" or a
     * relationship collides with it, and whichever is put later wins.
     */
    private JSONObject parseEntry(JSONObject entry, final int layer){

        HashMap<String, Object> res = new HashMap<>();
        Iterator<String> keysIterator = entry.keys();

        while(keysIterator.hasNext()){
            String key = keysIterator.next();
            switch (key){
                case "attributes":
                    JSONObject attributes = entry.optJSONObject("attributes");
                    Iterator<String> attributesIterator = attributes.keys();
                    while(attributesIterator.hasNext()){
                        String attributeKey = attributesIterator.next();
                        res.put(attributeKey, attributes.optString(attributeKey));
                    }
                    break;
                case "relationships":
                    JSONObject relationships = entry.optJSONObject("relationships");
                    Iterator<String> relationshipsIterator = relationships.keys();
                    while(relationshipsIterator.hasNext()){
                        String relationshipKey = relationshipsIterator.next();
                        // Only a missing "data" key gives null here. An explicit JSON null comes
                        // back as JSONObject.NULL, matches no branch below, and the key is left
                        // out.
                        Object relationshipValue = relationships.optJSONObject(relationshipKey).opt("data");
                        if(relationshipValue == null){
                            // Putting null into a HashMap keeps the key, and the JSONObject built
                            // from it holds JSONObject.NULL there.
                            res.put(relationshipKey, null);
                        }
                        else if(relationshipValue instanceof JSONArray){
                            JSONArray relationshipValueArr = (JSONArray)relationshipValue;
                            // An empty to-many relationship stays an empty array rather than null.
                            if(relationshipValueArr.length() == 0){
                                res.put(relationshipKey, new JSONArray());
                                continue;
                            }
                            JSONArray parsedEntryArr = new JSONArray();
                            for(int i = 0; i < relationshipValueArr.length(); i++){
                                JSONObject relationshipEntry = relationshipValueArr.optJSONObject(i);
                                // Matches by type and id, since records of different types can
                                // share an id.
                                JSONObject objFromInclude = findInIncluded(relationshipEntry.optString("id"), relationshipEntry.optString("type"));
                                // A reference with no included match, or one met at MAX_LAYER,
                                // keeps its raw identifier object.
                                if(objFromInclude != null && layer < MAX_LAYER){
                                    parsedEntryArr.put(parseEntry(objFromInclude, layer + 1));
                                }else{
                                    parsedEntryArr.put(relationshipEntry);
                                }
                            }

                            res.put(relationshipKey, parsedEntryArr);

                        } else if(relationshipValue instanceof JSONObject){
                            JSONObject relationshipValueObj = (JSONObject) relationshipValue;
                            JSONObject objFromInclude = findInIncluded(relationshipValueObj.optString("id"), relationshipValueObj.optString("type"));
                            if(objFromInclude != null && layer < MAX_LAYER){
                                res.put(relationshipKey, parseEntry(objFromInclude, layer + 1));
                            }else{
                                res.put(relationshipKey, relationshipValue);
                            }
                        }
                    }
                    break;
                default:
                    res.put(key, entry.opt(key));
                    break;
            }
        }
        return new JSONObject(res);
    }

    /**
     * Linear scan that returns the first included record whose id and type both equal the given
     * strings. It returns null when included is absent or empty, or has no match.
     */
    private JSONObject findInIncluded(String id, String type){
        if(included != null && included.length() > 0){
            for(int i = 0; i < included.length(); i++){
                JSONObject object = included.optJSONObject(i);
                if(object != null && object.optString("id").equals(id) && object.optString("type").equals(type)){
                    return object;
                }
            }
        }
        return null;
    }

}
