/*
 * Builds the Manage tab: an icon that opens notifications, an icon that hands off to the
 * activity's dashboard logic, sections that open events and personas, and two red dots.
 * setNotificationRedDotActive and setDashboardActive post their changes to the UI thread through
 * getActivity(), so they can be called from network callbacks. They need the fragment attached and
 * onCreateView finished, because the views they touch are assigned there. The dashboard icon does
 * not start an activity itself; it calls openDashboard on the activity that TabRoot registers in
 * the singleton.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.RedDot;
import com.norsalia.norsalia_android.R;

public class TabManage extends Fragment {

    TextView notificationsIcon;
    TextView dashboardIcon;
    RedDot redDotDashboard;
    RedDot redDotNotification;

    ConstraintLayout eventsSection;
    ConstraintLayout personasSection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tab_manage, viewGroup, false);

        // Grab notifications button and set onClickListener
        notificationsIcon = view.findViewById(R.id.notificationsIcon);
        notificationsIcon.setOnClickListener((View v) -> {
            Intent notificationsIntent = new Intent(getContext(), NotificationsPage.class);
            startActivity(notificationsIntent);
        });

        // Grab dashboard button and set onClickListener
        dashboardIcon = view.findViewById(R.id.dashboardIcon);
        // Depends on Norsalia's tabRoot having been set by TabRoot.onCreate.
        dashboardIcon.setOnClickListener((View v) -> Norsalia.getInstance().tabRoot.openDashboard(getContext()));

        // Grab both redDots
        redDotDashboard = view.findViewById(R.id.redDotDashboard);
        // Both dots are assigned only here, and the two setters below use them.
        redDotNotification = view.findViewById(R.id.redDotNotification);

        // Grab event and persona button and set onClickListener
        eventsSection = view.findViewById(R.id.eventSection);
        // Each tap builds a fresh explicit intent, so these sections keep no state of their own.
        eventsSection.setOnClickListener((View v) -> eventsSectionClicked());

        personasSection = view.findViewById(R.id.personaSection);
        personasSection.setOnClickListener((View v) -> personasSectionClicked());

        return view;
    }

    public void personasSectionClicked() {
        Intent personasIntent = new Intent(getContext(), Personas.class);
        startActivity(personasIntent);
    }

    public void eventsSectionClicked() {
        Intent myEventsIntent = new Intent(getContext(), MyEvents.class);
        startActivity(myEventsIntent);
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the dot keeps its space and the icons around it do
     * not move.
     */
    public void setNotificationRedDotActive(boolean isActive){
        getActivity().runOnUiThread(() -> {
            if(isActive){
                redDotNotification.setVisibility(View.VISIBLE);
            }
            else{
                redDotNotification.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Active means a white icon with a visible dot, inactive means a gray icon with a hidden dot.
     * TabRoot sets it from the result of its live-event query.
     */
    public void setDashboardActive(boolean isActive){
        getActivity().runOnUiThread(() -> {
            if(isActive){
                dashboardIcon.setTextColor(Color.WHITE);
                redDotDashboard.setVisibility(View.VISIBLE);
            }
            else{
                dashboardIcon.setTextColor(Color.GRAY);
                redDotDashboard.setVisibility(View.INVISIBLE);
            }
        });
    }
}
