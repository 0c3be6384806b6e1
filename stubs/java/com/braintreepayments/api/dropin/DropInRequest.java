// Stand-in for Braintree drop-in's DropInRequest: its intent opens the stand-in DropInActivity and
// carries the client token and the cart's currency and total price as the extras "clientToken",
// "currencyCode" and "totalPrice".
package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wallet.Cart;

public class DropInRequest {

    private Cart cart;
    private String clientToken;

    public DropInRequest androidPayCart(Cart cart) {
        this.cart = cart;
        return this;
    }

    public DropInRequest clientToken(String clientToken) {
        this.clientToken = clientToken;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, DropInActivity.class)
                .putExtra("clientToken", clientToken)
                .putExtra("currencyCode", cart.getCurrencyCode())
                .putExtra("totalPrice", cart.getTotalPrice());
    }
}
