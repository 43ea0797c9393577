/*
 * Gson-mapped parameter block of one event. It holds the device and user blocks, custom values
 * split by type into a number map and a string map, and the transaction and purchase lists.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The event's parameters: device, user, custom values, transactions and purchases.
 */
public class LedgerEventsItemEventParams {
    /**
     * Stays null on events recorded before the device is configured, so those events carry no
     * device block.
     */
    @SerializedName("device")
    private LedgerEventsItemEventParamsDevice device = null;
    @SerializedName("user")
    private LedgerEventsItemEventParamsUser user = null;
    /**
     * Keyed by parameter name. Built-in keys such as _new_level and score_change land here beside
     * custom ones, and the tests read whole numbers back, such as 3 for stars.
     */
    @SerializedName("customNumberParams")
    private Map<String, BigDecimal> customNumberParams = null;
    /**
     * Holds string parameters, including built-in ones such as _progression_name and _ad_name,
     * whose values keep a leading underscore unchanged.
     */
    @SerializedName("customStringParams")
    private Map<String, String> customStringParams = null;
    @SerializedName("transactions")
    private List<LedgerEventsItemEventParamsTransactionsItem> transactions = null;
    /**
     * Only purchases with a finite revenue appear here; the tests expect NaN and infinity to leave
     * theirs out.
     */
    @SerializedName("purchases")
    private List<LedgerEventsItemEventParamsPurchasesItem> purchases = null;

    public void setDevice(LedgerEventsItemEventParamsDevice device) {
        this.device = device;
    }

    public void setUser(LedgerEventsItemEventParamsUser user) {
        this.user = user;
    }

    public Map<String, BigDecimal> getCustomNumberParams() {
        return customNumberParams;
    }

    public void setCustomNumberParams(Map<String, BigDecimal> customNumberParams) {
        this.customNumberParams = customNumberParams;
    }

    public Map<String, String> getCustomStringParams() {
        return customStringParams;
    }

    public void setCustomStringParams(Map<String, String> customStringParams) {
        this.customStringParams = customStringParams;
    }

    public List<LedgerEventsItemEventParamsTransactionsItem> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<LedgerEventsItemEventParamsTransactionsItem> transactions) {
        this.transactions = transactions;
    }

    public List<LedgerEventsItemEventParamsPurchasesItem> getPurchases() {
        return purchases;
    }

    public void setPurchases(List<LedgerEventsItemEventParamsPurchasesItem> purchases) {
        this.purchases = purchases;
    }
}
