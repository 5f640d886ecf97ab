/*
 * A PaymentMethod whose single PaymentOptionInfo is exposed through getCreditCard.
 */
package com.velnevio.ringmd.datamodel.model.payment;

public class CreditCardMethod extends PaymentMethod {

    private PaymentOptionInfo data;

    public PaymentOptionInfo getCreditCard() {
        return data;
    }
}
