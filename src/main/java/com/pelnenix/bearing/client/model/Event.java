/*
 * Keeps the selected event's oid in one static field shared by the whole process; setting null
 * clears the selection.
 */
package com.pelnenix.bearing.client.model;

/**
 * The event that the user selected.
 */
public class Event {
    private static String selectedEventOid;

    /**
     * The selected event's oid, or null while none is selected.
     */
    public static String getSelectedEventOid() {
        return selectedEventOid;
    }

    public static void setSelectedEventOid(String eventOid) {
        selectedEventOid = eventOid;
    }
}
