/*
 * Holds the shard id Gson reads for one sent event; a null id marks the event as refused.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

/**
 * One event's result: the shard it reached, or none when it was refused.
 */
public class KinesisRecordsResponseRecordsItem {
    @SerializedName("ShardId")
    private String shardId = null;

    public String getShardId() {
        return shardId;
    }
}
