/*
 * Gson-mapped body of the events PUT, whose list pairs each event with its partition key.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The ledger of events sent to PUT /streams/{appId}/events.
 */
public class Ledger {
    @SerializedName("events")
    private List<LedgerEventsItem> events = null;

    public List<LedgerEventsItem> getEvents() {
        return events;
    }

    public void setEvents(List<LedgerEventsItem> events) {
        this.events = events;
    }
}
