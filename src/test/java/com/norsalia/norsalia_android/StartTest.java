/*
 * Runs the intro screen and the tutorial under Robolectric. It checks which screen follows the
 * intro, depending on the hasSeenTutorial flag in the "Norsalia" shared preferences. It also
 * checks that the tutorial's last page sets that flag and opens Login. setUp calls StandIn.fresh
 * before each test, and the preferences handle is fetched after that.
 */
package com.norsalia.norsalia_android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norsalia.norsalia_android.Controllers.Login;
import com.norsalia.norsalia_android.Controllers.Tutorial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro animation and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StandIn.fresh();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Norsalia", Context.MODE_PRIVATE);
    }

    private static String screenAfterIntro() {
        NorsaliaSmileAnimation intro = Robolectric.buildActivity(NorsaliaSmileAnimation.class).setup().get();
        // Advancing the looper clock five seconds runs the intro's timed step without real
        // waiting. By then the intro must have finished itself and started its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(intro.isFinishing());
        return shadowOf(intro).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void introOpensTheTutorialOnAFirstStartAndLoginOnceItWasSeen() {
        assertEquals(Tutorial.class.getName(), screenAfterIntro());
        // commit writes at once, unlike apply, so the next intro already reads the flag as true.
        prefs.edit().putBoolean("hasSeenTutorial", true).commit();
        assertEquals(Login.class.getName(), screenAfterIntro());
    }

    @Test
    public void tutorialShowsFourPagesAndTheLastButtonRecordsItAndOpensLogin() {
        Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        assertEquals(4, ((TabLayout) tutorial.findViewById(R.id.tabLayout)).getTabCount());
        String[] titles = {"Browse Tournaments Near You", "Register From Your Phone", "Personalized Event Guide", "Score Your Matches!"};
        View page = null;
        for (int i = 0; i < titles.length; i++) {
            // Moving without smooth scrolling and then idling lets the pager build that page
            // before instantiateItem fetches its fragment at position i.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.titleText)).getText().toString());
            // Only the fourth page, index 3, shows the button.
            assertEquals(i == 3, page.findViewById(R.id.challengeEveryoneButton).getVisibility() == View.VISIBLE);
        }

        // page still holds the last page's view after the loop, so this taps the button on the
        // final page.
        page.findViewById(R.id.challengeEveryoneButton).performClick();

        // The flag is checked right after the tap, so it is written during the click itself.
        assertTrue(prefs.getBoolean("hasSeenTutorial", false));
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // The tutorial finishes itself on the tap instead of staying underneath Login.
        assertTrue(tutorial.isFinishing());
    }
}
