// Stand-in for Braintree drop-in's DropInActivity: no payment can be made here, so it finishes at
// once with RESULT_CANCELED. It never answers paid.
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.os.Bundle;

public class DropInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
