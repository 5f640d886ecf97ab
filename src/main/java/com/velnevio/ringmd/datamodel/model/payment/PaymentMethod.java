/*
 * Base for payment methods, giving them a shared protected label and its getter.
 */
package com.velnevio.ringmd.datamodel.model.payment;

public abstract class PaymentMethod {
    protected String label;

    public String getLabel() {
        return label;
    }
}
