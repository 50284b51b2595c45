package com.ralvalor.poc.sdk.ui.conversion.audioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvalor.poc.common.utils.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectPresenterTest {

    /**
     * Feeds the volume 20 times at the presenter's pace (three 16 ms frames per 50 ms poll; volume
     * null: none fed) and answers the tallest bar drawn over the last 10 polls.
     */
    private static float tallestBar(VolumeDrawable drawable, Integer volume) {
        final float[] tallest = new float[1];
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                tallest[0] = Math.max(tallest[0], rect.height());
            }
        };
        for (int poll = 0; poll < 20; poll++) {
            if (poll == 10) {
                tallest[0] = 0;
            }
            if (volume != null) {
                drawable.setVolume(volume);
            }
            for (int frame = 0; frame < 3; frame++) {
                drawable.draw(canvas);
            }
        }
        return tallest[0];
    }

    @Test
    public void barsFollowTheVolume() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GlobalContext.setContext(activity);
        ImageView view = new ImageView(activity);
        AudioEffectPresenter presenter = new AudioEffectPresenter(activity, view, "1");
        VolumeDrawable drawable = (VolumeDrawable) view.getDrawable();
        // The view sizes the drawable: 20 bars of 6 px with 4 px gaps, up to 100 px high.
        activity.setContentView(view, new ViewGroup.LayoutParams(200, 100));

        // No room of this id holds the floor: the presenter polls volume 0 and the bars stay low.
        presenter.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(100, drawable.getBounds().height());
        assertTrue(tallestBar(drawable, null) < 30);
        presenter.stop();

        assertTrue(tallestBar(drawable, 8) >= 60);
        assertTrue(tallestBar(drawable, 0) < 30);
        presenter.release();
    }
}
