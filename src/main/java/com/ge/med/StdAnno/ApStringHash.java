package com.ge.med.StdAnno;

import java.util.Hashtable;

/**
 * A table of strings by key, such as month names or symbols; a missing key gives "".
 */
public class ApStringHash extends Hashtable<String, String> {

    public void putValue(String key, String value) {
        put(key, value);
    }

    public String getValue(String key) {
        String v = get(key);
        return v == null ? "" : v;
    }
}
