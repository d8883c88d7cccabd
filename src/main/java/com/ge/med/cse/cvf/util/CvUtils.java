package com.ge.med.cse.cvf.util;

/**
 * Helpers of the application framework.
 */
public class CvUtils {

    /** A new HandleFactory of the named class; null when it can't be made. */
    public static HandleFactory createHandleFactory(String className) {
        try {
            return (HandleFactory) Class.forName(className).newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
