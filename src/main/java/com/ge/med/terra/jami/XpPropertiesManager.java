package com.ge.med.terra.jami;

import java.io.InputStream;
import java.util.Properties;

/**
 * The application's properties, e.g. "jami.render" (class of the port renderer) and
 * "jami.maximagelayer.renderers" (image layers a port may hold).
 */
public class XpPropertiesManager {
    private static Properties props = new Properties();

    public static void setProperty(String key, String value) {
        props.setProperty(key, value);
    }

    public static String getProperty(String key) {
        return props.getProperty(key);
    }

    public static String getProperty(String key, String def) {
        return props.getProperty(key, def);
    }

    /** Adds the properties read from in; a null or unreadable stream adds none. */
    public static void loadPropertyValues(InputStream in) {
        try {
            props.load(in);
        } catch (Exception e) {
            XpLog.logger().warning("no properties loaded: " + e);
        }
    }
}
