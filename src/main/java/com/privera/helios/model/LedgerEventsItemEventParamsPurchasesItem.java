/*
 * Gson-mapped real money purchase: the bundle name, the revenue and the currency code.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * A real money purchase carried by the event.
 */
public class LedgerEventsItemEventParamsPurchasesItem {
    @SerializedName("bundle")
    private String bundle = null;
    /**
     * BigDecimal can hold neither NaN nor infinity. A finite revenue such as 0.99 is written as
     * given.
     */
    @SerializedName("revenue")
    private BigDecimal revenue = null;
    @SerializedName("currency")
    private String currency = null;

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public void setRevenue(BigDecimal revenue) {
        this.revenue = revenue;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
