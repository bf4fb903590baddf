/*
 * Checks that a saved User survives a reload and that logout removes it. It builds a user with a
 * session, a group, a task flag and today's stats, saves it through a bare Robolectric activity
 * used as the context, and compares the loaded copy's fields. After appLogoutFromActivity, loading
 * gives null.
 */
package com.fenvinix.mealsonwheels.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenvinix.mealsonwheels.util.DeliveryMapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    @Test
    public void savedUserIsReadBackAfterRestartAndDroppedOnLogout() {
        // A plain Activity serves only as the context for saving and loading.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        User user = new User();
        user.setSessionId("session-1");
        Group group = new Group();
        group.setGuid("group-1");
        user.getGroups().add(group);
        user.getTask().setMorningPrep(true);
        StatBlock stats = new StatBlock();
        StatBlock.Stats today = stats.createNewStats();
        today.setType(StatBlock.Stats.TYPE_TODAY);
        today.setOrdersDelivered(3);
        stats.addStats(today);
        user.setStats(stats);
        user.saveUser(activity);

        // After a restart only the saved copy is left: it is read back as a new object.
        User loaded = User.loadUser(activity);
        assertNotSame(user, loaded);
        assertEquals("session-1", loaded.getSessionId());
        assertEquals("group-1", loaded.getGroups().get(0).getGuid());
        assertTrue(loaded.getTask().isMorningPrep());
        // Stats are kept by type, so the loaded copy finds today's block through TYPE_TODAY.
        assertEquals(3, loaded.getStats().getSpecificStat(StatBlock.Stats.TYPE_TODAY).getOrdersDelivered());

        DeliveryMapUtil.appLogoutFromActivity(activity);
        // After logout there is no saved user at all, rather than an empty one.
        assertNull(User.loadUser(activity));
    }
}
