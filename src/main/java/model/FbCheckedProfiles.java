/*
 * Keeps a process-wide static map of checked flags keyed by profile string, plus this class's Gson
 * type token.
 */
package model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class FbCheckedProfiles {

    /**
     * Anonymous TypeToken subclass captures this class's type once for Gson calls.
     */
    public static final java.lang.reflect.Type TYPE = new TypeToken<FbCheckedProfiles>() {}.getType();

    // Checked state per profile
    public static HashMap<String, Boolean> checkedProfilesHash = new HashMap<String, Boolean>();

}
