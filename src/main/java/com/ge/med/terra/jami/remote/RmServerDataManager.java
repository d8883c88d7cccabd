package com.ge.med.terra.jami.remote;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's data objects (image sets), by id.
 */
public class RmServerDataManager {
    private static RmServerDataManager instance = new RmServerDataManager();
    private List objects = new ArrayList();

    public static RmServerDataManager instance() {
        return instance;
    }

    /** @return the id of the object */
    public synchronized int addDataObject(Object o) {
        objects.add(o);
        return objects.size() - 1;
    }

    public synchronized Object getDataObject(int id) {
        return objects.get(id);
    }
}
