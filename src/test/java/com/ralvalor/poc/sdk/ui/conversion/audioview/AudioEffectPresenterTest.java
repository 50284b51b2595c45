package com.ralvalor.poc.sdk.ui.conversion.audioview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.ralvalor.poc.common.utils.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectPresenterTest {

    /** Draws the given number of frames and answers the tallest bar of the last one. */
    private static float tallestBar(VolumeDrawable drawable, int frames) {
        final float[] tallest = new float[1];
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                tallest[0] = Math.max(tallest[0], rect.height());
            }
        };
        for (int i = 0; i < frames; i++) {
            tallest[0] = 0;
            drawable.draw(canvas);
        }
        return tallest[0];
    }

    @Test
    public void barsFollowTheVolume() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GlobalContext.setContext(activity);
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        AudioEffectPresenter presenter = new AudioEffectPresenter(activity, view, "1");
        VolumeDrawable drawable = (VolumeDrawable) view.getDrawable();
        drawable.setBounds(0, 0, 200, 100);

        // No room of this id holds the floor: the presenter polls volume 0 and the bars stay low.
        presenter.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(tallestBar(drawable, 40) < 40);

        drawable.setVolume(8);
        assertTrue(tallestBar(drawable, 40) >= 80);

        drawable.setVolume(0);
        assertTrue(tallestBar(drawable, 40) < 40);
        presenter.stop();
        presenter.release();
    }
}
