/*
 * Has no constructor arguments or setters, so both fields keep whatever deserialisation put there;
 * check each getter's result for null.
 */
package com.velnevio.ringmd.datamodel.model.doctor;

/**
 * A provider's uploaded practice license and passport; null until uploaded.
 */
public class VerificationDocuments {
    private Document license;
    private Document passport;

    public Document getLicense() {
        return license;
    }

    public Document getPassport() {
        return passport;
    }
}
