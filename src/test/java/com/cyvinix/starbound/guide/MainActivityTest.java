/*
 * Drives the main activity's navigation drawer and checks where each item leads. Wiki and news
 * swap the fragment held in the container, while settings and donate start other activities.
 */
package com.cyvinix.starbound.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void stopSites() {
        Start.sites.stop();
    }

    /** Each drawer item opens its fragment or activity. */
    @Test
    public void drawerOpensEachSection() throws Exception {
        Start.device(true);
        MainActivity main = (MainActivity) Start.launch();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        drawer.performIdentifierAction(R.id.nav_wiki, 0);
        // Fragment transactions commit on the main looper, so it is idled before the container is
        // inspected.
        Start.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WikiSearchFragment);

        drawer.performIdentifierAction(R.id.nav_news, 0);
        Start.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewsFeedFragment);

        drawer.performIdentifierAction(R.id.nav_settings, 0);
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the tap just before it.
        assertEquals(OptionsMenu.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        drawer.performIdentifierAction(R.id.nav_donate, 0);
        assertEquals(DonationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
