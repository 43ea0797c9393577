/*
 * Gson-mapped reply to a ledger PUT: a failed-record count and one record per sent event, in
 * sending order.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

/**
 * The reply to a ledger: one record per event sent, in the same order.
 */
public class KinesisRecordsResponse {
    @SerializedName("FailedRecordCount")
    private BigDecimal failedRecordCount = null;
    /**
     * Records match the sent events by position; the tests expect an event whose record lacks a
     * shard id to stay cached.
     */
    @SerializedName("Records")
    private List<KinesisRecordsResponseRecordsItem> records = null;

    public BigDecimal getFailedRecordCount() {
        return failedRecordCount;
    }

    public List<KinesisRecordsResponseRecordsItem> getRecords() {
        return records;
    }
}
