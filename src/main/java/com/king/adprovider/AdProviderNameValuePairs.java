/*
 * Keeps named values of any type in a HashMap that callers fill with add and read back by name or
 * by position. The position lookup walks the map's iteration order, so an index only points at the
 * same key while the map is unchanged.
 */
package com.king.adprovider;

import java.util.HashMap;
import java.util.Map;

public class AdProviderNameValuePairs {
    private Map<String, Object> mParameters;

    public AdProviderNameValuePairs() {
        mParameters = new HashMap<String, Object>();
    }

    public void add(String name, Object value) {
        mParameters.put(name, value);
    }

    public void clear() {
        mParameters.clear();
    }

    public Boolean isEmpty() {
        return mParameters.isEmpty();
    }

    public int getNumEntries() {
        return mParameters.size();
    }

    public Object getValue(String name) {
        return mParameters.get(name);
    }

    // Returns the key at the given position in iteration order, or null if out of range.
    public String getKeyAtIndex(int index) {
        String key = null;
        for (Map.Entry<String, Object> param : mParameters.entrySet()) {
            // Counts index down once per entry, so index 2 returns the third key visited. A
            // negative index or one past the last entry never reaches zero, so null comes back.
            if( index == 0) {
                key = param.getKey();
                break;
            }
            index--;
        }
        return key;
    }
    public Object getValue(String name, Object defaultObject) {
        Object value = mParameters.get(name);
        // A key stored with a null value also yields the default, because it cannot be told apart
        // from a missing key here.
        if( value == null ) value = defaultObject;
        return value;
    }
}
