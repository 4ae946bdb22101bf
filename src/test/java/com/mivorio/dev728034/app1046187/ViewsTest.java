/*
 * Checks view behaviour the app relies on. It covers the decode format of the app's Glide
 * instance, how AspectRatioImageView sizes itself from its drawable and an ancestor's height, and
 * whether DetachingRecyclerView keeps its adapter once removed from its parent.
 */
package com.mivorio.dev728034.app1046187;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void glideStartedByTheAppDecodesAsArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is read by reflection with access forced, so this test depends on Glide
        // keeping a field with that name.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    /** Adjusts both sides of a 100x50 drawable, bound by half the height of android:id/list. */
    private static AspectRatioImageView ratioView(Activity activity) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioViewId, "@android:id/list")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
        // The 100x50 drawable fixes the width-to-height ratio at 2:1 for the tests below.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsItsRatioInsideTheAncestorBound() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.list);
        // The ancestor is never measured, so the 600 that bounds the view is taken from these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 600));
        AspectRatioImageView view = ratioView(activity);
        ancestor.addView(view);

        // Both specs allow up to 900, so the ancestor bound is the only tighter limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
        // The height is bound to half the ancestor's 600, and the width follows the drawable's 2:1.
        assertEquals(300, view.getMeasuredHeight());
        // 600 is still within the 900 width limit, so the width needs no further clamp.
        assertEquals(600, view.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewInAWindowWithoutTheAncestorFitsTheWidthWhenTheHeightIsFree() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = ratioView(activity);
        // No ancestor here has the android:id/list id, so no height bound applies.
        activity.setContentView(view);

        // As in a vertically scrolling parent, the height is unspecified.
        view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With the height unspecified, the width takes the full 900 and the height follows the 2:1
        // ratio: 900 / 2 = 450.
        assertEquals(900, view.getMeasuredWidth());
        assertEquals(450, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // A layout manager and a three-item adapter make this an ordinary populated list before it
        // is removed.
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(list);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its parent is enough to clear the adapter, and nothing calls
        // setAdapter(null).
        assertNull(list.getAdapter());
    }
}
