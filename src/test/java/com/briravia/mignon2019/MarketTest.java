/*
 * Checks which store link Market42135 and Market42136 open through runIntent, reading the data of
 * the next activity started on the Robolectric application. On a default device they open market
 * links. With activity checking on and no handler, nothing opens and a toast shows, until the web
 * store URLs are registered. Setting the manufacturer to amazon or Huawei switches to that store's
 * link.
 */
package com.briravia.mignon2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The store links, by device and by what can open them. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call takes the next started activity off the shadow's queue; null means nothing was
     * started.
     */
    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent != null ? intent.getDataString() : null;
    }

    @Test
    public void googlePlayLinksOpen() {
        new Market42135().runIntent(app);
        assertEquals("market://details?id=com.briravia.mignon2019", opened());
        new Market42136().runIntent(app);
        assertEquals("market://search?q=audio", opened());
    }

    @Test
    public void withNoStoreAppTheWebPageOpensAndWithNothingTheToastShows() {
        // Makes starting an activity with no resolving handler fail, so the market link cannot
        // open.
        shadowOf(app).checkActivities(true);
        new Market42135().runIntent(app);
        assertNull(opened());
        assertEquals("Unable to open the market link", ShadowToast.getTextOfLatestToast());
        for (String web : new String[] { "http://play.google.com/store/apps/details?id=com.briravia.mignon2019",
                "http://play.google.com/store/search?q=audio" }) {
            // Only the web URLs get a handler, so both objects fall back to them.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        }
        new Market42135().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.briravia.mignon2019", opened());
        new Market42136().runIntent(app);
        assertEquals("http://play.google.com/store/search?q=audio", opened());
    }

    @Test
    public void amazonDevicesOpenTheAmazonStoreOrShowTheToast() {
        ShadowBuild.setManufacturer("amazon");
        new Market42135().runIntent(app);
        assertEquals("amzn://apps/android?p=com.briravia.mignon2019", opened());
        new Market42136().runIntent(app);
        // No Amazon link is opened for Market42136: nothing starts and the toast shows.
        assertNull(opened());
        assertEquals("Unable to open the market link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void huaweiDevicesOpenTheirOwnStoreOrNothing() {
        ShadowBuild.setManufacturer("Huawei");
        new Market42135().runIntent(app);
        assertEquals("appmarket://details?id=com.briravia.mignon2019", opened());
        new Market42136().runIntent(app);
        // Unlike on Amazon, this failure opens nothing and shows no toast.
        assertNull(opened());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
