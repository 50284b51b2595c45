/*
 * Checks under Robolectric that the group screen and the set screen each open in a real activity:
 * every fragment in turn replaces the activity's content view, and then must be resumed, have a
 * FrameLayout as its root view and sit directly inside android.R.id.content.
 */
package com.ralvalor.poc.sdk.ui.main.fragment;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class POCFragmentsTest {

    @Test
    public void bothScreensOpenWithTheirLayouts() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (Fragment fragment : new Fragment[]{POCGroupFragment.newInstance(), new POCSetFragment()}) {
            // commitNow runs the transaction before it returns, so getView and isResumed can be
            // checked right away without idling the looper.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).commitNow();
            View view = fragment.getView();
            assertTrue(fragment.isResumed());
            assertTrue(view instanceof FrameLayout);
            assertSame(activity.findViewById(android.R.id.content), view.getParent());
        }
    }
}
