/*
 * Builds the More tab: a persona stub showing the current persona, a row that opens an about page
 * in a web viewer, a notifications row and a dashboard row. setCustomEventListener must be called
 * before the view is created, because onCreateView installs that listener on the containing pager
 * only then. The persona stub is a child fragment found by id and filled here. TabRoot's listener
 * refills it later when pages are selected.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norsalia.norsalia_android.Controllers.objects.PersonaStub;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.NonSwipeableViewPager;
import com.norsalia.norsalia_android.R;

public class TabMore extends Fragment {

    PersonaStub personaStub;

    ViewPager.OnPageChangeListener pageChangeListener;

    LinearLayout aboutNorsaliaSection;
    LinearLayout notificationSection;
    LinearLayout dashboardSection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tab_more, viewGroup, false);

        // Casts the container to NonSwipeableViewPager, so this fragment works only when that
        // pager type hosts it. If setCustomEventListener was never called, null is passed.
        NonSwipeableViewPager viewPager = (NonSwipeableViewPager)viewGroup;
        viewPager.setOnPageChangeListener(pageChangeListener);

        // Grab persona stub
        personaStub = (PersonaStub) getChildFragmentManager().findFragmentById(R.id.personaStub);
        // The stub comes from the child fragment manager, so it must be declared in tab_more's
        // layout; it shows the persona that is current when the view is built.
        personaStub.fill(Norsalia.getInstance().user.getCurrentPersona());

        // Grab section views
        aboutNorsaliaSection = view.findViewById(R.id.aboutNorsaliaSection);
        aboutNorsaliaSection.setOnClickListener((View v) -> openAboutNorsalia());

        notificationSection = view.findViewById(R.id.notificationSection);
        notificationSection.setOnClickListener((View v) -> {
            Intent notificationsIntent = new Intent(getContext(), NotificationsPage.class);
            startActivity(notificationsIntent);
        });

        dashboardSection = view.findViewById(R.id.dashboardSection);
        // Depends on tabRoot in the singleton having been set by TabRoot.onCreate, just as in
        // TabManage.
        dashboardSection.setOnClickListener((View v) -> Norsalia.getInstance().tabRoot.openDashboard(getContext()));

        return view;
    }

    public void setCustomEventListener (ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void openAboutNorsalia()  {
        Uri u = Uri.parse("http://www.norsalia.com/about");
        // ACTION_VIEW with a web URI lets the system pick an app that can display the page.
        Intent intent = new Intent(Intent.ACTION_VIEW, u);
        startActivity(intent);
    }
}
