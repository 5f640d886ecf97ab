/*
 * Describes one past payment with its time, price, reference, receipt link, the doctor as a
 * Provider, and either a package request or a plain request.
 */
package com.velnevio.ringmd.datamodel.model.payment;

import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.user.Provider;

public class PaymentHistory {
    private String time;
    private String price;
    private String reference;
    private String receipt_link;
    private Provider doctor;
    private PackageRequest package_request;
    private Request request;

    public String getPrice() {
        return price;
    }

    public Provider getProvider() {
        return doctor;
    }

    public String getReceiptLink() {
        return receipt_link;
    }

    public String getReference() {
        return reference;
    }

    public Request getRequest() {
        // Prefers the package request when it is set and otherwise returns the plain request,
        // which may also be null; this relies on PackageRequest being usable as a Request.
        return package_request != null ? package_request : request;
    }

    public String getTime() {
        return time;
    }
}
