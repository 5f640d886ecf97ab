/*
 * Holds an optional credit card method and an optional other-options method, and builds an array
 * of whichever ones are present.
 */
package com.velnevio.ringmd.datamodel.model.payment;

public class PaymentMethods {
    private CreditCardMethod credit_card;
    private OtherOptionsMethod other_options;
    /**
     * Built once by getAllMethods and reused on later calls.
     */
    private PaymentMethod[] supportedPaymentMethods = null;

    public PaymentMethod[] getAllMethods() {
        // With neither method set, null is returned instead of an empty array.
        if (getTotalPaymentMethods() <= 0)
            return null;

        if (supportedPaymentMethods == null) {
            supportedPaymentMethods = new PaymentMethod[getTotalPaymentMethods()];
            int index = 0;
            if (credit_card != null) {
                supportedPaymentMethods[index] = credit_card;
                index++;
            }
            // The index here is 1 if the card method was added and 0 otherwise, so the array has
            // no gaps; for example, with only other_options set the result is a one-element array
            // holding it.
            if (other_options != null) {
                supportedPaymentMethods[index] = other_options;
            }
        }
        return supportedPaymentMethods;
    }

    public CreditCardMethod getCreditCardMethod() {
        return credit_card;
    }

    public OtherOptionsMethod getOtherOptionsMethod() {
        return other_options;
    }

    public int getTotalPaymentMethods() {
        int total = 0;
        if (credit_card != null) {
            total++;
        }
        if (other_options != null) {
            total++;
        }
        return total;
    }
}
