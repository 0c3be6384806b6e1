/*
 * Opens TabRoot signed in as the player, with fine location already granted, and checks the four
 * tab titles, the live-events prompt, the More tab's entries and logging out. setUp waits until
 * TabRoot has counted at least one live event, and both tests then answer a dialog with press
 * before doing anything else. Screens the tabs open are checked by taking, one at a time, the next
 * activity Robolectric recorded as started from TabRoot. The logout test also checks that the
 * user's push channel is subscribed before logout and gone after it.
 */
package com.norsalia.norsalia_android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norsalia.norsalia_android.Controllers.DashboardEventSelect;
import com.norsalia.norsalia_android.Controllers.NotificationsPage;
import com.norsalia.norsalia_android.Controllers.TabMore;
import com.norsalia.norsalia_android.Controllers.TabRoot;
import com.norsalia.norsalia_android.Controllers.objects.PersonaStub;
import com.norsalia.norsalia_android.Models.Norsalia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static com.norsalia.norsalia_android.StandIn.find;
import static com.norsalia.norsalia_android.StandIn.openTabs;
import static com.norsalia.norsalia_android.StandIn.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main tabs and the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * The object StandIn.fresh returns, used here to inspect push subscriptions before and after
     * logout.
     */
    private Norsalia norsalia;
    private TabRoot tabRoot;

    @Before
    public void setUp() {
        norsalia = StandIn.fresh();
        // Granted before the tabs open, so anything they do with fine location finds the
        // permission already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tabRoot = openTabs(StandIn.signIn("player@example.com", "password1"));
        // The tests answer a live-events prompt, so the count must be above zero before either
        // test begins.
        StandIn.waitFor(() -> tabRoot.numLiveEvents > 0);
    }

    private String nextScreen() {
        // Each call consumes one recorded start, so calls must follow the order in which the
        // screens were opened.
        return shadowOf(tabRoot).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tabsPromptForLiveEventsAndBackLogsOut() {
        TabLayout tabs = tabRoot.findViewById(R.id.tabs);
        String[] titles = {"Browse", "Create", "Manage", "More"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }

        // Accepting the live-events prompt must open the dashboard, read back through nextScreen.
        AlertDialog prompt = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("You have live events\nDo you want to go to your Dashboard?", shadowOf(prompt).getMessage().toString());
        assertEquals(DashboardEventSelect.class.getName(), nextScreen());

        // The user's channel is subscribed while signed in; the last assertion checks that logout
        // removes it.
        assertTrue(norsalia.pusher.nativePusher().subscriptions.contains("user=1"));
        // Back on the root asks whether to log out; confirming must finish the activity and drop
        // the saved email from shared preferences.
        tabRoot.onBackPressed();
        assertEquals("Logout", shadowOf(press(AlertDialog.BUTTON_POSITIVE)).getTitle().toString());
        assertTrue(tabRoot.isFinishing());
        assertFalse(tabRoot.getSharedPreferences("Norsalia", Context.MODE_PRIVATE).contains("email"));
        assertFalse(norsalia.pusher.nativePusher().subscriptions.contains("user=1"));
    }

    @Test
    public void moreTabShowsThePersonaAndOpensAboutNotificationsDashboardAndLogout() {
        // The live-events prompt is declined first, which must start no screen, so later
        // nextScreen calls see only the More tab's starts.
        press(AlertDialog.BUTTON_NEGATIVE);
        ((TabLayout) tabRoot.findViewById(R.id.tabs)).getTabAt(3).select();
        // Idling the main looper lets the tab selection reach the pager before its current item is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ViewPager) tabRoot.findViewById(R.id.container)).getCurrentItem());

        TabMore more = find(tabRoot, TabMore.class);
        // The persona is a child fragment inside the More tab, so it is found through that
        // fragment's child manager.
        PersonaStub persona = (PersonaStub) more.getChildFragmentManager().findFragmentById(R.id.personaStub);
        assertEquals("Pat", persona.name.getText().toString());

        View view = more.getView();
        view.findViewById(R.id.aboutNorsaliaSection).performClick();
        // About must start an ACTION_VIEW intent rather than an app screen; only the path of its
        // data is checked.
        Intent about = shadowOf(tabRoot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals("/about", about.getData().getPath());
        view.findViewById(R.id.notificationSection).performClick();
        assertEquals(NotificationsPage.class.getName(), nextScreen());
        view.findViewById(R.id.dashboardSection).performClick();
        assertEquals(DashboardEventSelect.class.getName(), nextScreen());

        ArrayList<View> logout = new ArrayList<>();
        // Logout is found by its text, not by id, and the first match is tapped.
        view.findViewsWithText(logout, "Logout", View.FIND_VIEWS_WITH_TEXT);
        logout.get(0).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(ask).getMessage().toString());
    }
}
