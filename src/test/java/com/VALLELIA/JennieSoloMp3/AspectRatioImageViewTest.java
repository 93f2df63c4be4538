/*
 * Tests how AspectRatioImageView measures itself under Robolectric. Each view is built from
 * attributes given as strings, gets a 100x200 bitmap drawable and is measured with exact specs.
 * The first test checks scaling by width, by height and by both. The second checks that an
 * ancestor named by id caps the space at fractions of its size, and that an id naming no ancestor
 * changes nothing.
 */
package com.VALLELIA.JennieSoloMp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Null relativeTo or ratio arguments leave those attributes out; autoScale is always set.
     */
    private static AspectRatioImageView view(String scale, String relativeTo, String widthRatio, String heightRatio) {

        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.autoScale, scale);
        if (relativeTo != null) attrs.addAttribute(R.attr.relativeTo, relativeTo);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) attrs.addAttribute(R.attr.heightRatio, heightRatio);
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), set);
        // A 100x200 drawable at density 1, so its intrinsic size is its pixel size.
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        drawable.setTargetDensity(drawable.getBitmap().getDensity());
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {

        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void sizesItselfFromItsAttrsAndDrawable() {

        AspectRatioImageView byWidth = view("width", null, null, null);
        measure(byWidth, 300, 50);
        assertEquals(300, byWidth.getMeasuredWidth());
        // By width, the 300 width is kept and doubled for the 1:2 drawable, giving 600 high, well
        // past the 50 the spec allowed.
        assertEquals(600, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view("height", null, null, null);
        measure(byHeight, 50, 300);
        // By height, 300 high gives 300 x 100 / 200 = 150 wide.
        assertEquals(150, byHeight.getMeasuredWidth());

        AspectRatioImageView both = view("width|height", null, null, null);
        measure(both, 300, 300);
        // Fitting a 1:2 drawable in a 300x300 square, the height limits, so the view is 150x300.
        assertEquals(150, both.getMeasuredWidth());
        assertEquals(300, both.getMeasuredHeight());
    }

    @Test
    public void anAncestorNamedByIdLimitsTheSpaceByItsRatios() {

        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id is what the "@android:id/content" reference below resolves to.
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured; these layout params are the only size it is given.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView both = view("width|height", "@android:id/content", "0.5", "0.25");
        ancestor.addView(both);
        measure(both, 300, 300);
        // 400 x 0.5 = 200 wide and 400 x 0.25 = 100 high; the 100x200 drawable fits as 50x100.
        assertEquals(50, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // In a window the climb ends at the view root; an id that names no ancestor leaves the space as it was.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView elsewhere = view("width|height", "@android:id/button1", "0.5", "0.25");
        activity.setContentView(elsewhere);
        measure(elsewhere, 300, 300);
        // The same result as the plain width|height case above: 150x300 within 300x300.
        assertEquals(150, elsewhere.getMeasuredWidth());
        assertEquals(300, elsewhere.getMeasuredHeight());
    }
}
