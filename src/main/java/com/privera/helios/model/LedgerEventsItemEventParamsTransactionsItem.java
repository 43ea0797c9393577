/*
 * Gson-mapped balance change: its type and item name, the signed change, and the balance after it.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

/**
 * A change of a balance carried by the event.
 */
public class LedgerEventsItemEventParamsTransactionsItem {
    @SerializedName("type")
    private String type = null;
    @SerializedName("name")
    private String name = null;
    /**
     * Signed: a spend of 5 gold that leaves 10 is written as delta -5 and balance 10.
     */
    @SerializedName("delta")
    private Integer delta = null;
    @SerializedName("balance")
    private Integer balance = null;

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDelta(Integer delta) {
        this.delta = delta;
    }

    public void setBalance(Integer balance) {
        this.balance = balance;
    }
}
