/*
 * Gson-mapped device block that events carry once the device is configured.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

/**
 * The device the events come from.
 */
public class LedgerEventsItemEventParamsDevice {
    /**
     * Filled from the arguments to configureDevice, in the same order as the fields.
     */
    @SerializedName("id")
    private String id = null;
    @SerializedName("model")
    private String model = null;
    @SerializedName("version")
    private String version = null;
    /**
     * The tests expect a null vendor id passed to configureDevice to arrive as an empty string.
     */
    @SerializedName("vendorId")
    private String vendorId = null;
    @SerializedName("adId")
    private String adId = null;

    public void setId(String id) {
        this.id = id;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }
}
