/*
 * Shows the create tab, with two sections that start the CreateEvent and CreatePersona screens. It
 * also carries the same notification and dashboard shortcuts and red-dot indicators as the browse
 * tab. onCreateView inflates the layout and binds every listener. The public setters change the
 * dots later, from any thread, by posting to the UI thread.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.RedDot;
import com.norsalia.norsalia_android.R;

public class TabCreate extends Fragment {

    TextView notificationsIcon;
    TextView dashboardIcon;
    RedDot redDotDashboard;
    RedDot redDotNotification;
    ConstraintLayout newEventSection;
    ConstraintLayout newPersonaSection;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.tab_create, viewGroup, false);

        notificationsIcon = view.findViewById(R.id.notificationsIcon);
        notificationsIcon.setOnClickListener(v -> {
            Intent notificationsIntent = new Intent(getContext(), NotificationsPage.class);
            startActivity(notificationsIntent);
        });

        dashboardIcon = view.findViewById(R.id.dashboardIcon);
        // Opening the dashboard goes through the app-wide tabRoot held by the Norsalia singleton.
        dashboardIcon.setOnClickListener(v -> Norsalia.getInstance().tabRoot.openDashboard(getContext()));

        redDotDashboard = view.findViewById(R.id.redDotDashboard);
        redDotNotification = view.findViewById(R.id.redDotNotification);

        newEventSection = view.findViewById(R.id.newEventSection);
        newPersonaSection = view.findViewById(R.id.newPersonaSection);

        // Both sections call the public click methods, so the same screens can also be opened from
        // code.
        newEventSection.setOnClickListener(v -> newEventClicked());
        newPersonaSection.setOnClickListener(v -> newPersonaClicked());

        return view;
    }

    /**
     * Starts the screen without extras.
     */
    public void newEventClicked() {
        Intent newEventIntent = new Intent(getContext(), CreateEvent.class);
        startActivity(newEventIntent);
    }

    public void newPersonaClicked() {
        Intent newPersonaIntent = new Intent(getContext(), CreatePersona.class);
        startActivity(newPersonaIntent);
    }

    /**
     * Posts to the UI thread so it may be called from a background thread. getActivity must be
     * non-null, so the fragment has to be attached. INVISIBLE hides the dot without collapsing its
     * space.
     */
    public void setNotificationRedDotActive(boolean active) {
        getActivity().runOnUiThread(() -> {
            if (active) {
                redDotNotification.setVisibility(View.VISIBLE);
            } else {
                redDotNotification.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Active makes the icon white and shows its dot; inactive makes it grey and hides the dot.
     */
    public void setDashboardActive(boolean active) {
        getActivity().runOnUiThread(() -> {
            if (active) {
                dashboardIcon.setTextColor(Color.WHITE);
                redDotDashboard.setVisibility(View.VISIBLE);
            } else {
                dashboardIcon.setTextColor(Color.GRAY);
                redDotDashboard.setVisibility(View.INVISIBLE);
            }
        });
    }
}
