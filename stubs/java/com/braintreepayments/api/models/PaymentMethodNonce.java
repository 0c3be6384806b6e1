// Stand-in for Braintree's PaymentMethodNonce: the nonce string of a payment.
package com.braintreepayments.api.models;

/**
 * Concrete here; Braintree's PaymentMethodNonce is abstract, with one subclass per payment type.
 */
public class PaymentMethodNonce {

    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
