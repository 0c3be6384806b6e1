/*
 * Sets up Braintree for a fragment's activity, using a tokenization key picked by the current
 * server. Drop-in requests are passed on to the host through PaymentManagerInterface.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import android.support.v4.app.Fragment;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;

public class PaymentManager{


    public interface PaymentManagerInterface {

        void paymentProcessed(int paymentConfirmationCode, String paymentDescription, String paymentConfirmationID, boolean didUsePayPal);

        void presentPaymentDropIn();

        void presentHasRegistrationPaymentDropIn();

    }

    public PaymentManagerInterface paymentManagerInterface;

    private Fragment containerFragment;

    private String token;


    /**
     * Braintree is set up here at construction, so the fragment must already have its activity.
     */
    public PaymentManager(Fragment containerFragment){
        this.containerFragment = containerFragment;
        instantiateBrainTree();
    }

    public void instantiateBrainTree(){
        try {
            BraintreeFragment.newInstance(containerFragment.getActivity(), getBrainTreeToken());
        } catch (InvalidArgumentException e) {
        }
    }

    /**
     * Live gets the production key and every other server gets the sandbox key; the choice is also
     * kept in token.
     */
    public String getBrainTreeToken(){
        ApiSettings.ApiServer currentServer = ApiSettings.getInstance().currentlyPointing;
        switch(currentServer){
            case Live:
                token = "BRAINTREE_PRODUCTION_TOKENIZATION_KEY";
                break;
            default:
                token = "BRAINTREE_SANDBOX_TOKENIZATION_KEY";
                break;
        }
        return token;
    }

    /**
     * paymentManagerInterface must be set before this call; hasRegistration picks which drop-in
     * the host shows.
     */
    public void showDropIn(boolean hasRegistration){
        if(!hasRegistration){
            paymentManagerInterface.presentPaymentDropIn();
        }else{
            paymentManagerInterface.presentHasRegistrationPaymentDropIn();
        }

    }
}
