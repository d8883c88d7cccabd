package com.ge.med.cse.cvf.util;

import com.ge.med.terra.jami.XpPropertiesManager;

/**
 * The application framework's properties (e.g. "cvf.Handle.Factory"); they share one store with
 * XpPropertiesManager.
 */
public class CvPropertiesManager extends XpPropertiesManager {
}
