/*
 * Pairs one event with the partition key Gson writes beside it in the ledger.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

/**
 * One ledger entry: the event and the key that picks its partition.
 */
public class LedgerEventsItem {
    @SerializedName("event")
    private LedgerEventsItemEvent event = null;
    /**
     * The tests expect the MD5 of the user id here, as 32 lowercase hex digits.
     */
    @SerializedName("partitionKey")
    private String partitionKey = null;

    public LedgerEventsItemEvent getEvent() {
        return event;
    }

    public void setEvent(LedgerEventsItemEvent event) {
        this.event = event;
    }

    public void setPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
    }
}
