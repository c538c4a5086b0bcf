/*
 * Checks with Robolectric how AspectRatioImageView measures itself: each test inflates the
 * aspect_ratio_images layout, puts a 200x100 bitmap into one of its views and measures it under
 * exact sizes, then compares the measured size with the size that keeps the bitmap's 2:1 ratio.
 */
package com.Torrato.newsongs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private View layout;

    @Before
    public void inflate() {
        layout = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.aspect_ratio_images, null);
    }

    /**
     * Measures the view with exact specs, as a parent would, so any measured size smaller than
     * width x height comes from the view itself and not from the specs.
     */
    private AspectRatioImageView measure(int id, int width, int height) {
        AspectRatioImageView view = layout.findViewById(id);
        view.setImageDrawable(new BitmapDrawable(view.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void sizesToTheDrawable() {
        // 300 wide at the bitmap's 2:1 ratio gives 150 high, even though 300 high was allowed.
        AspectRatioImageView fit = measure(R.id.image_fit, 300, 300);
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());

        AspectRatioImageView width = measure(R.id.image_width, 300, 300);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheAvailableSize() {
        // 400 * 0.5 less 10 + 10 padding leaves 180: the drawable fits at 180x90, plus padding.
        AspectRatioImageView capped = measure(R.id.image_capped, 300, 300);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(90, capped.getMeasuredHeight());
    }
}
