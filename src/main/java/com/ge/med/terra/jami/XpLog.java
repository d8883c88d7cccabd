/*
 * Hands every class of the package one shared java.util.logging logger.
 */
package com.ge.med.terra.jami;

import java.util.logging.Logger;

public class XpLog {
    private static final Logger LOG = Logger.getLogger("com.ge.med.terra.jami");

    public static Logger logger() {
        return LOG;
    }
}
