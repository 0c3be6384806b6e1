// Stand-in for Braintree's BraintreeFragment (Braintree's servers can't be reached here): it refuses
// every key.
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;

public class BraintreeFragment {

    public static BraintreeFragment newInstance(Activity activity, String authorization)
            throws InvalidArgumentException {
        // Braintree throws only for a malformed authorization, so it does return a fragment for a
        // valid key; this stub never does.
        throw new InvalidArgumentException("The billing stand-in takes no key");
    }
}
