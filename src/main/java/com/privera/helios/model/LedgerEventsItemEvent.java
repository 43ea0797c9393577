/*
 * Gson-mapped event body: who sent it, when, its name and instance, and its parameter block, with
 * every field null until set.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;

/**
 * The root event: who sent it, when, and its parameters.
 */
public class LedgerEventsItemEvent {
    @SerializedName("version")
    private String version = null;
    @SerializedName("time")
    private BigDecimal time = null;
    @SerializedName("appId")
    private String appId = null;
    @SerializedName("userId")
    private String userId = null;
    /**
     * The tests expect 36 characters here, shared by all events of one session, such as a launch
     * and its close.
     */
    @SerializedName("sessionId")
    private String sessionId = null;
    /**
     * Kept unchanged when the event is reloaded from the cache file, which the reload test checks
     * by this id.
     */
    @SerializedName("eventId")
    private String eventId = null;
    /**
     * The tests expect a custom name or instance that starts with an underscore to get _custom in
     * front, so _boss becomes _custom_boss, while a lone _ stays as it is.
     */
    @SerializedName("name")
    private String name = null;
    @SerializedName("instance")
    private String instance = null;
    /**
     * The cached ledger in the reload test holds an empty list here.
     */
    @SerializedName("attributions")
    private List<LedgerEventsItemEventAttributionsItem> attributions = null;
    @SerializedName("params")
    private LedgerEventsItemEventParams params = null;

    public void setVersion(String version) {
        this.version = version;
    }

    public BigDecimal getTime() {
        return time;
    }

    public void setTime(BigDecimal time) {
        this.time = time;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setAttributions(List<LedgerEventsItemEventAttributionsItem> attributions) {
        this.attributions = attributions;
    }

    public LedgerEventsItemEventParams getParams() {
        return params;
    }

    public void setParams(LedgerEventsItemEventParams params) {
        this.params = params;
    }
}
