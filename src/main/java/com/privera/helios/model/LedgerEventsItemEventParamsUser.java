/*
 * Gson-mapped block of the end user's ids in other systems, filled from the ids added to a user
 * before it is recorded.
 */
package com.privera.helios.model;

import com.google.gson.annotations.SerializedName;

/**
 * The end user's ids in other systems.
 */
public class LedgerEventsItemEventParamsUser {
    /**
     * Each field is set only by its own id system. An id system name the library doesn't know sets
     * nothing. A field whose id was never added stays null, so the tests find no googleId when
     * only the other ids were given.
     */
    @SerializedName("kochavaId")
    private String kochavaId = null;
    @SerializedName("googleId")
    private String googleId = null;
    @SerializedName("facebookId")
    private String facebookId = null;
    @SerializedName("email")
    private String email = null;

    public String getKochavaId() {
        return kochavaId;
    }

    public void setKochavaId(String kochavaId) {
        this.kochavaId = kochavaId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
