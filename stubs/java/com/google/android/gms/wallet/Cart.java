// Stand-in for play-services-wallet's Cart (not on Maven Central): holds a currency and a total price.
package com.google.android.gms.wallet;

/**
 * Holds no line items, unlike the Play services Cart.
 */
public class Cart {

    private String currencyCode;
    private String totalPrice;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public static class Builder {

        private final Cart cart = new Cart();

        public Builder setCurrencyCode(String currencyCode) {
            cart.currencyCode = currencyCode;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            cart.totalPrice = totalPrice;
            return this;
        }

        public Cart build() {
            return cart;
        }
    }
}
