/*
 * Checks that UserConfig's two flavor checks follow the string stored under POC_PRODUCT_FLAVOR in
 * the default shared preferences. Before this test stores a value, both checks are false; after
 * that, each stored value turns on only its own check. storeFlavor sets the global context before
 * writing, and uses commit so the write completes before the next check reads it.
 */
package com.ralvalor.poc.sdk.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ralvalor.poc.common.utils.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserConfigTest {

    private void storeFlavor(String flavor) {
        Context context = RuntimeEnvironment.getApplication();
        GlobalContext.setContext(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(UserConfig.POC_PRODUCT_FLAVOR, flavor).commit();
    }

    @Test
    public void flavorFollowsStoredPreference() {
        GlobalContext.setContext(RuntimeEnvironment.getApplication());
        assertFalse(UserConfig.isShanXiFlavor());
        assertFalse(UserConfig.isLiaoningFlavor());

        storeFlavor("productShanxi");
        assertTrue(UserConfig.isShanXiFlavor());
        assertFalse(UserConfig.isLiaoningFlavor());

        // Storing a new value replaces the old one, so the checks switch rather than both turning
        // on.
        storeFlavor("productLiaoning");
        assertFalse(UserConfig.isShanXiFlavor());
        assertTrue(UserConfig.isLiaoningFlavor());
    }

}
