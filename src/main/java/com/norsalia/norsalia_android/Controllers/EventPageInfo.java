/*
 * Shows one event's details and lets the user register, pay or, if they own the event, manage it.
 * The event JSON and an ownership flag come from the fragment arguments and fill the event card.
 * The full event is then fetched from the server, and the fee and prize text, the card and the
 * publish and register buttons are filled again from it. Owners get publish, edit, invite and
 * cancel controls, while other users get an embedded participant list. The register button calls
 * back into this page to show dialogs, block input and start cash or Braintree payment, and the
 * results of the activities it starts return through onActivityResult.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.google.android.gms.wallet.Cart;
import com.norsalia.norsalia_android.Controllers.objects.EventCard;
import com.norsalia.norsalia_android.Controllers.objects.PublishButton;
import com.norsalia.norsalia_android.Controllers.objects.RegisterButton;
import com.norsalia.norsalia_android.Models.EventManager;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.PaymentManager;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "UnusedAssignment"})
public class EventPageInfo extends Fragment implements RegisterButton.RegisterButtonInterface,
		PublishButton.PublishButtonInterface {

	// Pulling down calls refresh(), and both callbacks in getFullEvent stop the spinner again.
	SwipeRefreshLayout swipeToRefresh;
	EventCard eventCard;
	TextView participantsText, prizeText, feeText;
	RegisterButton registerButton;
	LinearLayout userOwnedSection;
	PublishButton publishButton;
	ConstraintLayout editButton, inviteButton, cancelButton, coverView;

	FrameLayout tabBundleContainer;
	private TabBundle tabBundle;

	// Works out the fee and the prize text from the event JSON, for display and for the payment
	// cart.
	private EventManager eventManager = new EventManager();
	// Braintree client token, fetched again each time the online payment screen opens.
	private String token = "";

	// Starts as the argument copy of the event and is replaced by the server's full event in
	// getFullEvent and by the edited event returned from EditEvent.
	JSONObject event;
	// Set in getFullEvent from the current event; invite() and cancelEvent() build their requests
	// from it.
	private String eventId = "";
	private boolean userOwned = false;
	// These codes tell onActivityResult which started activity is returning, so they must stay
	// distinct.
	private int BRAINTREE_CODE = 1, EDIT_EVENT = 2, INVITE_TO_EVENT = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.event_page_info, container, false);
		swipeToRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeToRefresh);
		swipeToRefresh.setOnRefreshListener(() -> refresh());

		// The card and the buttons are child fragments declared in the layout, so they are looked
		// up through the child fragment manager after inflation.
		eventCard = (EventCard)getChildFragmentManager().findFragmentById(R.id.eventPageEventCard);
		participantsText = (TextView)view.findViewById(R.id.participantsText);
		prizeText = (TextView)view.findViewById(R.id.prizeText);
		feeText = (TextView)view.findViewById(R.id.feeText);

		registerButton = (RegisterButton)getChildFragmentManager().findFragmentById(R.id.registerButton);
		// Lets the register button ask this page to show messages, block input, start payment and
		// refresh after registering.
		registerButton.registerButtonInterface = this;

		userOwnedSection = (LinearLayout)view.findViewById(R.id.userOwnedSection);
		publishButton = (PublishButton)getChildFragmentManager().findFragmentById(R.id.publishButton);
		publishButton.publishButtonInterface = this;
		editButton = (ConstraintLayout)view.findViewById(R.id.editSection);
		editButton.setOnClickListener((v) -> editEvent());
		inviteButton = (ConstraintLayout)view.findViewById(R.id.inviteSection);
		inviteButton.setOnClickListener((v) -> invite());
		cancelButton = (ConstraintLayout)view.findViewById(R.id.cancelSection);
		cancelButton.setOnClickListener((v) -> cancelButtonClicked());
		coverView = (ConstraintLayout)view.findViewById(R.id.coverView);

		tabBundleContainer = (FrameLayout)view.findViewById(R.id.tabBundleContainer);

		Bundle args = getArguments();
		try {
			// The arguments carry the event as a JSON string under "event"; userOwned is read only
			// after it parses, so a parse failure leaves it false.
			event = new JSONObject(args.getString("event"));
			eventCard.fill(event);
			userOwned = args.getBoolean("userOwned");
		} catch (JSONException e) {
		}

		// Owners see the management section instead of the participant list, and the participants
		// label reads "Manage".
		if (userOwned) {
			userOwnedSection.setVisibility(View.VISIBLE);
			tabBundleContainer.setVisibility(View.GONE);
			participantsText.setText("Manage");
			publishButton.setEvent(event);
		} else {
			// For other users a TabBundle lists the event's registrations with their participants.
			// Its view is built by calling onCreateView directly and added to the container
			// instead of through a fragment transaction. Its own refreshing is disabled because
			// this page's swipe refresh calls tabBundle.refresh().
			String path = "registrations?event_id=" + event.optString("id") + "&include=participant";
			tabBundle = new TabBundle();
			tabBundle.setV3(true);
			tabBundle.disableRefreshing();
			Bundle argsBundle = new Bundle();
			argsBundle.putString("type", "participantStubs");
			argsBundle.putString("path", path);
			argsBundle.putString("noObjectsText", getString(R.string.no_participants));
			tabBundle.setArguments(argsBundle);
			tabBundleContainer.addView(tabBundle.onCreateView(inflater, container, null));
		}

		// Runs for both owners and other users, replacing the argument copy with the server's full
		// event.
		getFullEvent();
		return view;
	}

	// Supplied by the host through setClosePage and run once the event has been cancelled.
	private Runnable closePage;
	public void setClosePage(Runnable run){
		closePage = run;
	}

	// Sends a GET to events/{id}; on success it swaps in the returned event and refills every
	// widget that shows it, while on failure it only stops the refresh spinner.
	private void getFullEvent() {
		Networker.Callback getFullEventCB = (data, maxPage, errorMessage) -> {
			event = data;
			fillPrizeAndFee();
			eventCard.fill(event);
			publishButton.setEvent(event);
			registerButton.setEvent(event);
			swipeToRefresh.setRefreshing(false);
		};

		Networker.Callback failCB = (data, maxPage, errorMessage) -> {
			swipeToRefresh.setRefreshing(false);
		};

		// eventId is taken from whatever event is current, so a refresh after editing uses the
		// edited event's id.
		eventId = event.optString("id");
		Norsalia.getInstance().networker.userCallApi("events/" + eventId, false,
				Request.Method.GET, new HashMap<>(), getFullEventCB, failCB);
	}

	// Hides the cover and tells the publish button a refresh has started before fetching again.
	private void refresh() {
		coverView.setVisibility(View.INVISIBLE);
		publishButton.refreshStarted();
		getFullEvent();
		// tabBundle exists only for users who do not own the event, hence the guard.
		if (!userOwned) tabBundle.refresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Online payment result: on success the drop-in nonce goes to the register button together
		// with whether a registration already exists; otherwise the button gets a cancelled result
		// with an error message.
		if (requestCode == BRAINTREE_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				//success
				DropInResult result = intent.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);
				String nonce = result.getPaymentMethodNonce().getNonce();
				registerButton.paymentProcessed(Activity.RESULT_OK, null,
						nonce, registerButton.hasRegistration());
			} else {
				//error
				registerButton.paymentProcessed(Activity.RESULT_CANCELED, "Error processing payment",
						null, registerButton.hasRegistration());
				// The error extra is read only to print it; the catch also covers a missing extra
				// or one of another type.
				try {
					Exception error = (Exception)intent.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR");
					error.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		} else if (requestCode == EDIT_EVENT) {
			// EditEvent returns the updated event as a JSON string; refresh() then fetches it
			// again from the server.
			if (resultCode == Activity.RESULT_OK) {
				String eventString = intent.getStringExtra("event");
				try {
					JSONObject updatedEvent = new JSONObject(eventString);
					event = updatedEvent;
					refresh();
				} catch (JSONException e) {

				}
			}
		} else if (requestCode == INVITE_TO_EVENT) {
			// Confirms successful invites; both buttons only close the dialog.
			if (resultCode == Activity.RESULT_OK) {
				new AlertDialog.Builder(getContext())
						.setTitle("Success")
						.setMessage("Personas invited")
						.setPositiveButton(android.R.string.yes,
								(dialog, which) -> {
								})
						.setNegativeButton(android.R.string.no,
								(dialog, which) -> {
								})
						.show();
			}
		}
	}

	// Opens the Braintree drop-in with a client token and a USD cart whose total is the event fee.
	private void electronicPaymentDropIn() {
		PaymentManager pm = new PaymentManager(this);
		token = pm.getBrainTreeToken();

		Double fee = eventManager.determineFee(event);
		// new BigDecimal(double) keeps the double's exact binary value and setScale rounds it to
		// cents, so a fee of 7.5 becomes "7.50".
		BigDecimal priceDecimal = new BigDecimal(fee);
		priceDecimal = priceDecimal.setScale(2, RoundingMode.HALF_UP);
		Cart cart = Cart.newBuilder()
			.setCurrencyCode("USD")
			.setTotalPrice(priceDecimal.toString())
			.build();

		DropInRequest dropInRequest = new DropInRequest()
				.androidPayCart(cart)
				.clientToken(token);
		// The result returns to onActivityResult under BRAINTREE_CODE.
		startActivityForResult(dropInRequest.getIntent(getContext()), BRAINTREE_CODE);
	}

	// Agree registers the user as paying cash; Disagree or dismissing the dialog reloads the event
	// and buttons instead.
	private void presentCashDialog() {
		String message = "You acknowledge that by selecting this you will not be included in the " +
				"tournament until the Tournament Organizer marks you as paid or you pay online.";
		new AlertDialog.Builder(getContext())
			.setTitle("Pay With Cash")
			.setMessage(message)
			.setPositiveButton("Agree",
					(dialog, which) -> {
						registerButton.registerCashUser();
			})
			.setNegativeButton("Disagree",
					(dialog, which) -> {
						refresh();
			})
			.setOnCancelListener((dialog -> refresh()))
			.show();
	}

	// A fee above zero is shown with two decimals, so 5 reads "Fee: $5.00"; zero or less shows the
	// free-event text, and an empty prize shows the to-be-announced text.
	private void fillPrizeAndFee() {
		double fee = eventManager.determineFee(event);
		String prize = eventManager.determinePrize(event);

		if (fee > 0) {
			feeText.setText("Fee: $" + String.format("%.2f", fee));
		} else {
			feeText.setText(R.string.free_event);
		}

		if (!prize.equals("")) {
			prizeText.setText(prize);
		} else {
			prizeText.setText(R.string.prize_tba);
		}
	}

	private void showCoverView(boolean bool) {
		// The cover blocks the page while a request is in progress; INVISIBLE keeps its space in
		// the layout.
		coverView.setVisibility(bool ? View.VISIBLE : View.INVISIBLE);
	}

	// User Owned Buttons

	private void editEvent() {
		// The event goes out as a JSON string, and the edited version comes back under EDIT_EVENT.
		Intent editEventIntent = new Intent(getContext(), EditEvent.class);
		editEventIntent.putExtra("event", event.toString());
		startActivityForResult(editEventIntent, EDIT_EVENT);
	}

	private void invite() {
		Intent inviteIntent = new Intent(getContext(), InvitePersonas.class);
		// Only the event id is passed; success returns under INVITE_TO_EVENT.
		inviteIntent.putExtra("eventId", eventId);
		startActivityForResult(inviteIntent, INVITE_TO_EVENT);
	}

	private void cancelButtonClicked() {
		// First step of cancelling: after confirming, the user must also enter their password.
		new AlertDialog.Builder(getContext())
				.setTitle("Cancel Event")
				.setMessage("Are you sure you want to cancel the event? There is no going back.")
				.setPositiveButton("Yes, cancel event",
						(dialog, which) -> {
							askForPassword();
						})
				.setNegativeButton("No, don't cancel event",
						(dialog, which) -> {
						})
				.show();
	}


	// Reuses the enter-event-name dialog layout with a password prompt. Enter compares the typed
	// text with the signed-in user's stored password: a match closes the dialog and cancels the
	// event, and a mismatch closes it and shows an error, so the user starts over from the cancel
	// button.
	private void askForPassword() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View alertDialogEnterEventNameView = inflater.inflate(R.layout.alert_dialog_enter_event_name, null);

		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();

		TextView promptText = (TextView)alertDialogEnterEventNameView.findViewById(R.id.promptText);
		EditText textField = (EditText)alertDialogEnterEventNameView.findViewById(R.id.textField);
		Button cancelButton = (Button)alertDialogEnterEventNameView.findViewById(R.id.cancelButton);
		Button enterButton = (Button)alertDialogEnterEventNameView.findViewById(R.id.enterButton);

		promptText.setText("Enter your password to confirm cancellation");
		textField.setHint("Enter Password");
		// Masks the typed characters.
		textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alertDialog.setView(alertDialogEnterEventNameView, 10, 10, 10, 10);

		cancelButton.setOnClickListener((v) -> alertDialog.cancel());
		enterButton.setOnClickListener((v) -> {
			if (textField.getText().toString().equals(Norsalia.getInstance().user.getPassword())) {
				alertDialog.dismiss();
				cancelEvent();
			} else {
				alertDialog.dismiss();
				new AlertDialog.Builder(getContext())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage("Incorrect Password")
						.setPositiveButton(android.R.string.yes, (dialog, which) -> { })
						.show();
			}
		});
		alertDialog.show();
	}

	// Sends a PUT to events/{id}/cancel with the cover shown. On success, tapping the button,
	// dismissing or cancelling the message all lead to closePage().
	private void cancelEvent() {
		String path = "events/" + eventId + "/cancel";

		Networker.Callback successCallback = (data, maxPage, errorMsg) -> {
					new AlertDialog.Builder(getContext())
							.setMessage("Event Cancelled")
							.setPositiveButton(android.R.string.yes, (dialog, which) -> closePage())
							.setOnDismissListener((dialog -> closePage()))
							.setOnCancelListener(dialog -> closePage())
							.show();
		};

		Networker.Callback failureCallback = (data, maxPage, errorMsg) -> {
			// On failure the cover is removed so the page can be used again.
			showCoverView(false);
			new AlertDialog.Builder(getContext())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Error")
					.setMessage("Event has NOT been cancelled")
					.show();
		};

		showCoverView(true);
		Networker networker = Norsalia.getInstance().networker;
		networker.userCallApi(path, false, Request.Method.PUT, new HashMap<>(),
				successCallback, failureCallback);
	}

	private void closePage() {
		// Does nothing when the host has not set a runnable.
		if (closePage != null) closePage.run();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Runtime.getRuntime().gc();
	}

	// RegisterButtonInterface Implementation

	@Override
	public void displayButtonMessage(String title, String message, int iconId) {
		// The title and icon are optional: a null title or an icon id of 0 is left off.
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, (dialog, which) -> {
				});

		if (title != null) alert.setTitle(title);
		if (iconId != 0) alert.setIcon(iconId);

		alert.show();
	}

	@Override
	public void setParentInteraction(boolean bool) {
		// true allows interaction and hides the cover; false shows it.
		showCoverView(!bool);
	}

	@Override
	public void registrationProcessed() {
		refresh();
	}

	@Override
	public void presentPaymentDropIn() {
		// Lets the user choose online or cash payment; cancelling the choice reloads the page.
		new AlertDialog.Builder(getActivity())
				.setTitle("Payment Method")
				.setMessage("How would you like to pay?")
				.setPositiveButton("Online", (dialog, which) -> {
					electronicPaymentDropIn();
				})
				.setNeutralButton("Cash", (dialog, which) -> {
					presentCashDialog();
				})
				.setOnCancelListener(dialog -> {
					refresh();
				})
				.show();
	}

	@Override
	public void presentHasRegistrationPaymentDropIn() {
		// With an existing registration the cash option is skipped and online payment opens
		// directly.
		electronicPaymentDropIn();
	}

}
