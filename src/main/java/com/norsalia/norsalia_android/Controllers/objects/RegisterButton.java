/*
 * Decides which attendee action a register button offers (register, pay, check in, or none) and
 * whether the button is enabled. The choice comes from the event's status and the user's
 * registration inside the event JSON. setEvent drives prepareButton and then
 * determineUserRegistration. A click either starts the payment flow for a pending_payment
 * registration or hands the event and registration to RegistrationManager. The fragment also
 * serves as listener for PaymentManager and RegistrationManager. Their callbacks land in the
 * overridden methods, and after a payment nonce it calls registerUser or payRegistration. Every
 * outcome ends in registerButtonInterface, which the host must set.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.norsalia.norsalia_android.Models.EventManager;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.PaymentManager;
import com.norsalia.norsalia_android.Models.SupportModels.RegistrationManager;
import com.norsalia.norsalia_android.R;

import org.json.JSONObject;

public class RegisterButton extends Fragment implements PaymentManager.PaymentManagerInterface,
    RegistrationManager.RegistrationManagerInterface{
	//Payment
	private PaymentManager paymentManager;
	private RegistrationManager registrationManager;

	private JSONObject event;
	private JSONObject registration;

	private EventManager.EventStatus eventStatus;
	private EventManager eventManager;

	public Button button;
	public ProgressBar spinner;
	private boolean userCanTakeAction;

	public interface RegisterButtonInterface{
		void displayButtonMessage(String title, String message, int icon);
		void presentPaymentDropIn();
		void presentHasRegistrationPaymentDropIn();
		void setParentInteraction(boolean enabled);
		void registrationProcessed();
	}

	public RegisterButtonInterface registerButtonInterface;

	/**
	 * eventManager is created only in onCreateView, and the RegistrationManager listener is wired
	 * there too, so setEvent and clicks need the view to exist.
	 */
	public RegisterButton(){
		this.paymentManager = new PaymentManager(this);
		this.registrationManager = new RegistrationManager();
		this.userCanTakeAction = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState){
		final View rootView;

		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.object_register_button, container,
		    false);

		this.button = (Button)rootView.findViewById(R.id.registerButton);
		this.button.setOnClickListener((v) ->{
			this.buttonClicked();
		});

		this.spinner = (ProgressBar)rootView.findViewById(R.id.spinner);

		this.eventManager = new EventManager();
		this.registrationManager.registrationManagerInterface = this;

		return rootView;
	}

	public void setEvent(JSONObject event){
		this.event = event;
		// A null status makes prepareButton show an error and leave the button disabled with the
		// spinner running.
		this.eventStatus = this.eventManager.determineEventStatus(event);

		this.prepareButton();
	}

	/**
	 * Returns false until determineUserRegistration has read a "registration" object from the
	 * event.
	 */
	public boolean hasRegistration(){
		return this.registration != null;
	}

	/**
	 * The button is put into a blank, disabled, loading state before deciding. If event is null as
	 * well, it stays in that state after the error message.
	 */
	private void prepareButton(){
		this.button.setText(" ");
		this.button.setEnabled(false);
		this.spinner.setVisibility(View.VISIBLE);

		if ((this.eventStatus != null) && (this.event != null)){
			this.determineUserRegistration();
		} else{
			this.registerButtonInterface.displayButtonMessage(null, "Error processing event, please try again", 0);
		}
	}

	private void determineUserRegistration(){
		String buttonText;
		String registrationStatus;
		Double fee;

		fee = this.eventManager.determineFee(this.event);
		// Replaced on every call, so a registration from a previously set event does not carry
		// over; a missing key gives null.
		this.registration = event.optJSONObject("registration");

		if (this.registration == null){
			registrationStatus = "";
		} else{
			// optString gives "" for a missing status. That falls to the default branches below:
			// "Checked In" while REG_CHECK_OPEN and "Already Registered" while REGISTRATION_OPEN.
			registrationStatus = this.registration.optString("status");
		}

		// CHECK_IN_OPEN only lets registered, not yet checked-in users act. REG_CHECK_OPEN allows
		// registering, paying and checking in. REGISTRATION_OPEN allows registering or paying. Any
		// other status, including null handling upstream, shows "Event Closed".
		switch (this.eventStatus){
			case CHECK_IN_OPEN:
				if (this.registration == null){ //User Not Registered
					buttonText = "Event Closed";
					this.userCanTakeAction = false;
				} else{//User Registered
					if (registrationStatus.equals("checked_in")){
						buttonText = "Checked In";
						this.userCanTakeAction = false;
					} else{
						// Any status other than checked_in lands here, including pending_payment.
						// A tap then still goes to payUserRegistration, because buttonClicked
						// checks pending_payment first.
						buttonText = "Check In";
						this.userCanTakeAction = true;
					}
				}
				break;
			case REG_CHECK_OPEN:
				if (this.registration == null){ //User Not Registered
					buttonText = "Register";
					this.userCanTakeAction = true;
				} else{//User Registered
					switch(registrationStatus){
						case "pending_payment":
							// determineFee gives 0 for a missing fee. Zero or a negative fee sends
							// the user to pay in person.
							if (fee > 0) {
								buttonText = "Pay Registration";
								this.userCanTakeAction = true;
							} else {
								buttonText = "See store for payment";
								this.userCanTakeAction = false;
							}
							break;
						case "confirmed":
							buttonText = "Check In";
							this.userCanTakeAction = true;
							break;
						case "checked_in":
						default: //Users already checked in
							buttonText = "Checked In";
							this.userCanTakeAction = false;
							break;
					}
				}
				break;
			case REGISTRATION_OPEN:
				if (this.registration == null){ //User Not Registered
					buttonText = "Register";
					this.userCanTakeAction = true;
				} else{//User Registered
					switch(registrationStatus){
						case "pending_payment":
							if (fee > 0) {
								buttonText = "Pay Registration";
								this.userCanTakeAction = true;
							} else {
								buttonText = "See store for payment";
								this.userCanTakeAction = false;
							}
							break;
						case "confirmed":
						default: //User already registered
							buttonText = "Already Registered";
							this.userCanTakeAction = false;
							break;
					}
				}
				break;
			default:
				buttonText = "Event Closed";
				this.userCanTakeAction = false;
				break;
		}

		// Ends the loading state that prepareButton started; the enabled flag mirrors
		// userCanTakeAction.
		this.spinner.setVisibility(View.INVISIBLE);
		this.button.setText(buttonText);
		this.button.setEnabled(this.userCanTakeAction);
	}

	public void buttonClicked(){
		// userCanTakeAction keeps the value set by the last setEvent; taps while a request is
		// running are blocked by disabling the button below.
		if ( (this.userCanTakeAction) && (this.event != null) ){
			// The button stays blank and disabled until the host calls setEvent again; the
			// callbacks only restore the parent's interaction.
			this.button.setText(" ");
			this.button.setEnabled(false);
			this.spinner.setVisibility(View.VISIBLE);

			if ((this.registration != null) &&
				(this.registration.optString("status").equals("pending_payment"))){

				this.payUserRegistration();
			} else{
				//In the case the user is not registered or doesn't need to take any further action
				this.registrationManager.processRegistration(this.event, this.registration);
			}
		}
	}

	//Paying For Registration
	@Override
	public void collectPayment(){
		// A new PaymentManager is built for each attempt, with this fragment as its listener.
		// Passing false here contrasts with collectPayment(true) from payUserRegistration, which
		// is used for an existing registration.
		this.paymentManager = new PaymentManager(this);
		this.paymentManager.paymentManagerInterface = this;
		this.paymentManager.showDropIn(false);
	}

	@Override
	public void registrationProcessedCallback(String message){
		this.registerButtonInterface.displayButtonMessage(null, message, 0);

		//Reset Parent to Previous Screen
		this.registerButtonInterface.setParentInteraction(true);
		this.registerButtonInterface.registrationProcessed();
	}

	/**
	 * Shared by both paid paths in paymentProcessed, new registration and existing registration,
	 * so each reports the same messages.
	 */
	Networker.Callback registerPaidUserSuccessCallback =(data, maxPage, errorMsg) ->{
		this.registrationProcessedCallback("Successfully paid and registered for event");
	};

	Networker.Callback registerPaidUserFailureCallback =(data, maxPage, errorMsg) ->{
		this.registrationProcessedCallback("Error processing payment. You have NOT been charged.\nYour current registration status is \"Pending Payment\"");
	};

	//Paying For Registration
	public void collectPayment(boolean hasRegistration){
		// The flag is handed to showDropIn; payUserRegistration passes true.
		this.paymentManager = new PaymentManager(this);
		this.paymentManager.paymentManagerInterface = this;
		this.paymentManager.showDropIn(hasRegistration);
	}

	@Override
	public void presentPaymentDropIn(){
		this.registerButtonInterface.presentPaymentDropIn();
	}

	@Override
	public void presentHasRegistrationPaymentDropIn(){
		this.registerButtonInterface.presentHasRegistrationPaymentDropIn();
	}

	@Override
	public void paymentProcessed(int result, String message, String nonce,
	    boolean hasRegistration){
		// Activity.RESULT_OK is -1, so a cancel (RESULT_CANCELED, 0) or any other code lands here.
		// A message is shown only when one was supplied, and the parent is then reset.
		if (result != Activity.RESULT_OK){ //Issue with payment
			if (message != null) {
				this.registerButtonInterface.displayButtonMessage(null, message, android.R.drawable.ic_dialog_alert);
			}

			//Reset Parent to Previous Screen
			this.registerButtonInterface.setParentInteraction(true);
			this.registerButtonInterface.registrationProcessed();
		} else{ //Pay For Registration
			// Without a registration the nonce is used to create one. With one, it pays the
			// registration read in determineUserRegistration.
			if (!hasRegistration){
				this.eventManager.registerUser(this.event, nonce,
				    this.registerPaidUserSuccessCallback,
				    this.registerPaidUserFailureCallback);
			} else{
				this.eventManager.payRegistration(this.registration, nonce,
				    this.registerPaidUserSuccessCallback,
				    this.registerPaidUserFailureCallback);
			}
		}
	}

	//Cash Register User
	public void registerCashUser(){
		// Registers without a payment nonce and reports through the same
		// registrationProcessedCallback as the paid paths.
		Networker.Callback registerCashUserSuccessCallback =(data, maxPage, errorMsg) ->{
			this.registrationProcessedCallback("Registered For Event");
		};

		Networker.Callback registerCashUserFailureCallback =(data, maxPage, errorMsg) ->{
			this.registrationProcessedCallback("Error registering for event. Try again or contact event organizer");
		};

		this.eventManager.registerUser(this.event,
		    registerCashUserSuccessCallback,
		    registerCashUserFailureCallback);
	}

	//User Has Registration
	public void payUserRegistration(){
		// Always flags an existing registration. This is reached from buttonClicked when the
		// status is pending_payment.
		this.collectPayment(true);
	}
}
