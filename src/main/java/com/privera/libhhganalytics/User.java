/*
 * Represents a user to be linked to the device. addId stores an id in one of four inherited
 * fields, chosen by a system constant, and sets hasSystemIds. getParentCopy copies those four ids
 * into a plain parent-type object. record hands this user to its creating Helios through
 * activateUser. Exceptions are printed, not thrown.
 */
package com.privera.libhhganalytics;

import com.privera.helios.model.LedgerEventsItemEventParamsUser;

/**
 * Object representing a User to be associated with the Device.
 */
public class User extends LedgerEventsItemEventParamsUser {
    public static final String ID_SYSTEM_KOCHAVA = "Kochava";
    public static final String ID_SYSTEM_GOOGLE = "Google";
    public static final String ID_SYSTEM_FACEBOOK = "Facebook";
    public static final String ID_SYSTEM_EMAIL = "e-mail";

    private String userId;

    private Helios creator;
    private boolean hasSystemIds = false;

    User(String userId, Helios creator) {
        this.userId = userId;
        this.creator = creator;
    }

    public String getUserId() {
        // A null id is replaced by "" and stored, so every later call returns that same empty
        // string.
        if (userId == null) userId = "";
        return userId;
    }

    LedgerEventsItemEventParamsUser getParentCopy() {
        // The copy carries only the four system ids. userId, creator and hasSystemIds are not part
        // of it.
        LedgerEventsItemEventParamsUser user = new LedgerEventsItemEventParamsUser();

        user.setKochavaId(getKochavaId());
        user.setGoogleId(getGoogleId());
        user.setFacebookId(getFacebookId());
        user.setEmail(getEmail());

        return user;
    }

    boolean hasSystemIds() {
        return hasSystemIds;
    }

    /**
     * @param systemId a system ID string constant (e.g. User.ID_SYSTEM_KOCHAVA).
     * @param id A string id (e.g. "6767")
     * @return chainability
     */
    public User addId(String systemId, String id) {
        try {
            // A null id is stored as "". For example, addId(ID_SYSTEM_GOOGLE, null) sets the
            // Google id to "" and the flag to true.
            if (id == null) id = "";

            // Matching uses equals, so it is case-sensitive. Any other systemId changes nothing,
            // and the flag is never cleared once set.
            if (ID_SYSTEM_KOCHAVA.equals(systemId)) {
                setKochavaId(id); hasSystemIds = true;
            } else if (ID_SYSTEM_GOOGLE.equals(systemId)) {
                setGoogleId(id); hasSystemIds = true;
            } else if (ID_SYSTEM_FACEBOOK.equals(systemId)) {
                setFacebookId(id); hasSystemIds = true;
            } else if (ID_SYSTEM_EMAIL.equals(systemId)) {
                setEmail(id); hasSystemIds = true;
            }
        } catch (Exception e) { e.printStackTrace(); }
        return this;
    }

    /**
     * Tells the system to associate the User with the device.
     */
    public void record() {
        try {
            creator.activateUser(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
