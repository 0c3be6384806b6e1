/*
 * Shows one action button for an event's organizer and sends the matching request. It reads the
 * event's published, registration_open and completed flags to pick one of four steps: publish,
 * open registration, close registration, or ended. setEvent must run after onCreateView, because
 * determineButtonStatus ends in updateButtonUI, which writes to the views found there. A click
 * dispatches on the stored status. Each request method blanks the label, shows the spinner and
 * disables the parent, and both of its callbacks report through publishButtonInterface, which the
 * host must assign first.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.EventManager;
import com.norsalia.norsalia_android.Models.SupportModels.FontAwesomeTextView;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.R;

import org.json.JSONObject;

public class PublishButton extends Fragment {
	private JSONObject event;
	private int eventId;

	private TextView text;
	private ProgressBar spinner;
	private FontAwesomeTextView faTextView;

	private ConstraintLayout button;

	private PublishButtonStatus buttonStatus;
	private EventManager eventManager;

	/**
	 * Starting as EVENT_ENDED means a click before setEvent only shows the "Event has ended"
	 * message and sends no request.
	 */
	public PublishButton(){
		eventManager = new EventManager();
		buttonStatus = PublishButtonStatus.EVENT_ENDED;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState){
		final View rootView;

		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.object_publish_button, container,
		    false);

		button = (ConstraintLayout)rootView.findViewById(R.id.button);
		button.setOnClickListener((v) ->{
			this.buttonClicked();
		});
		this.text = (TextView)rootView.findViewById(R.id.text);
		this.faTextView = (FontAwesomeTextView)rootView.findViewById(R.id.icon);

		this.spinner = (ProgressBar)rootView.findViewById(R.id.publishButtonSpinner);

		return rootView;
	}

	public void setEvent(JSONObject event){
		this.event = event;
		// optInt yields 0 when "id" is missing or not numeric, and that 0 is what later requests
		// send.
		this.eventId = event.optInt("id");

		this.determineButtonStatus();
	}

	public void refreshStarted(){
		this.spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * The flags are checked in order, and a missing flag reads as false. For example,
	 * published=true, registration_open=true, completed=false gives CLOSE_REGISTRATION. Only when
	 * all three are true is the event treated as ended.
	 */
	private void determineButtonStatus(){
		boolean published;
		boolean registrationOpen;
		boolean complete;

		published = this.event.optBoolean("published");
		registrationOpen = this.event.optBoolean("registration_open");
		complete = this.event.optBoolean("completed");

		if (!published){
			this.buttonStatus = PublishButtonStatus.PUBLISHABLE;
		} else if (!registrationOpen){
			this.buttonStatus = PublishButtonStatus.OPEN_REGISTRATION;
		} else if (!complete){
			this.buttonStatus = PublishButtonStatus.CLOSE_REGISTRATION;
		} else{
			this.buttonStatus = PublishButtonStatus.EVENT_ENDED;
		}

		this.updateButtonUI();
	}

	private void updateButtonUI(){
		String msg;
		int icon;

		// These defaults are what EVENT_ENDED shows, since the switch leaves them untouched for
		// that status.
		msg = "Event Ended";
		icon = R.string.fa_ban;

		switch(this.buttonStatus){
			case PUBLISHABLE:
				msg = "Publish Event";
				icon = R.string.fa_credit_card;
				break;
			case OPEN_REGISTRATION:
				msg = "Open Registration";
				icon = R.string.fa_arrow_right;
				break;
			case CLOSE_REGISTRATION:
				msg = "Close Registration";
				icon = R.string.fa_times;
				break;
			default:
				//No parts of the button have to be changed
		}

		this.text.setText(msg);

		try{
			// The icon is a string resource holding the glyph. If resolving it throws, for example
			// because the fragment is not attached, the exception is dropped and the old glyph
			// stays.
			this.faTextView.setText(this.getResources().getString(icon));
		} catch (Exception e){}

		// Hides the spinner started by refreshStarted or by a request, so a new setEvent ends the
		// loading state.
		this.spinner.setVisibility(View.INVISIBLE);
	}

	private void buttonClicked(){
		switch(this.buttonStatus){
			case PUBLISHABLE:
				this.publishEvent();
				break;
			case OPEN_REGISTRATION:
				this.changeRegistrationForEvent(EventManager.EventRegistrationStatus.OPEN);
				break;
			case CLOSE_REGISTRATION:
				this.changeRegistrationForEvent(EventManager.EventRegistrationStatus.CLOSED);
				break;
			default:
				this.showMessageAlert("Event has ended");
				break;
		}
	}

	private void publishEvent(){
		//Start Spinner
		this.publishButtonInterface.setParentInteraction(false);
		// The callbacks below hide the spinner but do not refill the label or icon; only a later
		// setEvent does that.
		this.clearText();
		this.spinner.setVisibility(View.VISIBLE);

		Networker.Callback successCallback =(data, maxPage, errorMsg) ->{
			//Show Success AlertController
			this.showMessageAlert("Event Published");
			this.spinner.setVisibility(View.INVISIBLE);
			this.publishButtonInterface.registrationProcessed();
		};

		Networker.Callback failureCallback =(data, maxPage, errorMsg) ->{
			//Stop Spinner
			//Show Failure AlertController
			this.showMessageAlert("Error Publishing Event");
			this.spinner.setVisibility(View.INVISIBLE);
			this.publishButtonInterface.registrationProcessed();
		};

		// The request uses the eventId captured in setEvent, not a fresh read of the event object.
		this.eventManager.publishEvent(this.eventId, successCallback, failureCallback);
	}

	private void changeRegistrationForEvent(EventManager.EventRegistrationStatus status){
		//Start Spinner
		this.publishButtonInterface.setParentInteraction(false);
		this.clearText();
		this.spinner.setVisibility(View.VISIBLE);

		// The status argument is captured by both callbacks, so the message matches the request
		// that was actually sent.
		Networker.Callback successCallback =(data, maxPage, errorMsg) ->{
			//Show Success AlertController
			String message;

			message = "Event Registration ";

			if (status == EventManager.EventRegistrationStatus.OPEN){
				message += "Opened";
			} else{ //status == EventRegistrationStatus.CLOSED
				message += "Closed";
			}

			this.showMessageAlert(message);
			this.spinner.setVisibility(View.INVISIBLE);
			this.publishButtonInterface.registrationProcessed();
		};

		Networker.Callback failureCallback =(data, maxPage, errorMsg) ->{
			//Stop Spinner
			//Show Failure AlertController
			String message;

			message = "Error ";

			if (status == EventManager.EventRegistrationStatus.OPEN){
				message += "Opening Event Registration";
			} else{ //status == EventRegistrationStatus.CLOSED
				message += "Closing Event Registration";
			}

			this.showMessageAlert(message);
			this.spinner.setVisibility(View.INVISIBLE);
			this.publishButtonInterface.registrationProcessed();
		};

		this.eventManager.setRegistrationForEvent(this.eventId, status, successCallback, failureCallback);
	}

	/**
	 * The check is a case-insensitive substring match. "Error Publishing Event" gets the alert
	 * icon, while "Event Published" gets icon 0.
	 */
	private void showMessageAlert(String message){
		if (message.toLowerCase().contains("error")){
			this.publishButtonInterface.displayButtonMessage(null, message, android.R.drawable.ic_dialog_alert);
		} else{
			this.publishButtonInterface.displayButtonMessage(null, message, 0);
		}
	}

	private void clearText(){
		this.text.setText("");
		this.faTextView.setText("");
	}

	/**
	 * Callbacks the host implements to show messages, toggle its own interaction, and learn that a
	 * request has finished either way.
	 */
	public interface PublishButtonInterface{
		void displayButtonMessage(String title, String message, int icon);
		void registrationProcessed();
		void setParentInteraction(boolean toggle);
	}

	public PublishButtonInterface publishButtonInterface;

	public enum PublishButtonStatus{
		PUBLISHABLE,
		OPEN_REGISTRATION,
		CLOSE_REGISTRATION,
		EVENT_ENDED
	}
}
