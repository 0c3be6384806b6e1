/*
 * Shows one notification as a card: fill writes the message, a "Received:" line with a reformatted
 * date, a background that marks read state, and an icon chosen from the notification type. The
 * type string is first mapped to a number from 0 to 12, or -1 when unknown, and that number picks
 * which of the two icon views is shown, the FontAwesomeTextView or the NorsaliaFontTextView.
 * formatDate and formatDateBackup are static, so they can format dates without a fragment;
 * formatDate falls back to formatDateBackup, which falls back to the text "Date TBD". setRead
 * changes the background later without filling the card again.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.SupportModels.FontAwesomeTextView;
import com.norsalia.norsalia_android.Models.SupportModels.NorsaliaFontTextView;
import com.norsalia.norsalia_android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class NotificationStub extends Fragment {

    /**
     * These fields stay null until onCreateView runs, so fill and setRead must come after it.
     */
    CardView cardView;
    TextView descriptionText;
    FontAwesomeTextView iconFA;
    NorsaliaFontTextView iconOF;
    TextView receivedText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View thisFragment = inflater.inflate(R.layout.object_notification_stub, container, false);
        cardView = (CardView) thisFragment.findViewById(R.id.cv);
        iconFA = (FontAwesomeTextView) thisFragment.findViewById(R.id.iconFA);
        iconOF = (NorsaliaFontTextView) thisFragment.findViewById(R.id.iconOF);
        descriptionText = (TextView) thisFragment.findViewById(R.id.descriptionText);
        receivedText = (TextView) thisFragment.findViewById(R.id.receivedText);

        return thisFragment;
    }

    public void fill(final JSONObject notificationObj) {

        String message = notificationObj.optString("message");
        descriptionText.setText(message);

        String date = notificationObj.optString("created_at");
        // A missing created_at gives "", which neither pattern can parse, so the line reads
        // "Received: Date TBD".
        date = formatDate(date);
        String receivedOnDate = "Received: " + date;
        receivedText.setText(receivedOnDate);

        String type = notificationObj.optString("notification_type");
        // Paired names such as request_follow and follow_request get separate numbers but share an
        // icon below.
        int typeInt;
        switch (type) {
            case ("request_follow"): typeInt = 0; break;
            case ("follow_request"): typeInt = 1; break;
            case ("membership_request"): typeInt = 2; break;
            case ("request_membership"): typeInt = 3; break;
            case ("match_posted"): typeInt = 4; break;
            case ("request_registration"): typeInt = 5; break;
            case ("registration_request"): typeInt = 6; break;
            case ("request_ownership"): typeInt = 7; break;
            case ("ownership_request"): typeInt = 8; break;
            case ("refund_approved"): typeInt = 9; break;
            case ("refund_denied"): typeInt = 10; break;
            case ("request_refund"): typeInt = 11; break;
            case ("refund_request"): typeInt = 12; break;
            // Any type not listed, including a missing one (""), maps to -1 and shows the bell.
            default: typeInt = -1; break;
        }
        // Read notifications get a light gray card and unread ones a white card, the same rule
        // setRead applies.
        Boolean isRead = notificationObj.optBoolean("read", false);
        if (isRead) {
            cardView.setBackgroundColor(Color.LTGRAY);
        } else {
            cardView.setBackgroundColor(Color.WHITE);
        }

        // Each branch makes exactly one of the two icon views visible; INVISIBLE keeps the hidden
        // view's space, so the layout does not shift. For example "refund_denied" maps to 10 and
        // shows the dollar icon, and "match_posted" maps to 4 and shows the host event glyph.
        switch (typeInt) {
            case 0:
            case 1:
                iconFA.setVisibility(View.VISIBLE);
                iconOF.setVisibility(View.INVISIBLE);
                iconFA.setText(R.string.fa_building);
                break;
            case 2:
            case 3:
                iconFA.setVisibility(View.VISIBLE);
                iconOF.setVisibility(View.INVISIBLE);
                iconFA.setText(R.string.fa_users);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                iconFA.setVisibility(View.INVISIBLE);
                iconOF.setVisibility(View.VISIBLE);
                iconOF.setText(R.string.of_host_event);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                iconFA.setVisibility(View.VISIBLE);
                iconOF.setVisibility(View.INVISIBLE);
                iconFA.setText(R.string.fa_dollar);
                break;
            default:
                iconFA.setVisibility(View.VISIBLE);
                iconOF.setVisibility(View.INVISIBLE);
                iconFA.setText(R.string.fa_bell);
                break;
        }
    }

    /**
     * Lets a caller mark the card read or unread after fill without reading the JSON again.
     */
    public void setRead(boolean isRead) {
        if (isRead) {
            cardView.setBackgroundColor(Color.LTGRAY);
        } else {
            cardView.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Returns the date as month/day/year without leading zeros. The date is read in the device's
     * default time zone through Calendar.getInstance, so near midnight the day can differ from the
     * one written in the string.
     */
    public static String formatDate(String dateString) {
        String betterDate = "Date TBD";
        try {
            // The X pattern reads ISO offsets such as "Z" or "+05:00". When that parse fails,
            // formatDateBackup tries again with the Z pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSX");
            String dateFormat = "";
            Date date = sdf.parse(dateString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.MONTH counts from 0, so one is added to show January as 1.
            int month = calendar.get(Calendar.MONTH) + 1;
            dateFormat += month + "/";
            dateFormat += calendar.get(Calendar.DAY_OF_MONTH) + "/";
            dateFormat += calendar.get(Calendar.YEAR);
            return dateFormat;
        } catch (Exception e) {
            // Any exception from parsing or formatting sends the same string on to the backup
            // parser.
            betterDate = formatDateBackup(dateString);
        }
        return betterDate;
    }

    public static String formatDateBackup(String dateString) {
        String betterDate = "Date TBD";
        try {
            // Z reads offsets written like -0800; this is the second and last attempt.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ");
            String dateFormat = "";
            Date date = sdf.parse(dateString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int month = calendar.get(Calendar.MONTH) + 1;
            dateFormat += month + "/";
            dateFormat += calendar.get(Calendar.DAY_OF_MONTH) + "/";
            dateFormat += calendar.get(Calendar.YEAR);
            return dateFormat;
        } catch (Exception e) {
            // When both patterns fail the result is "Date TBD", so callers always get a non-null
            // string.
            return betterDate;
        }
    }
}
