/*
 * Inflates image_and_list into a blank activity and checks three things: how AspectRatioImageView
 * measures against given specs, that DetachingRecyclerView drops its adapter when taken off the
 * window, and which decode format Glide was configured with. Measuring tests call measure()
 * directly and compare the measured width and height, padding included.
 */
package com.jalvaro.laguonedirection;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The views as inflated from res/layout/image_and_list.xml, and Glide's configuration. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;
    private AspectRatioImageView image; // height|width, ratios 0.5 of box (400x300), padding 10/5

    @Before
    public void inflate() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.image_and_list);
        image = activity.findViewById(R.id.image);
    }

    private BitmapDrawable drawable(int w, int h) {
        return new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    private static void assertMeasured(View v, int wSpec, int hSpec, int w, int h) {
        v.measure(wSpec, hSpec);
        assertEquals("width", w, v.getMeasuredWidth());
        assertEquals("height", h, v.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitDrawableInSpecCappedByAncestor() {
        int big = makeMeasureSpec(1000, AT_MOST);
        // The 180x140 caps apply to content, so 200x100 fits as 180x90 content plus 20x10 padding.
        image.setImageDrawable(drawable(200, 100));
        // Caps: 400 * 0.5 - 20 = 180 wide, 300 * 0.5 - 10 = 140 high.
        assertMeasured(image, big, big, 200, 100);
        // An AT_MOST width of 120 leaves 100 for content, and at 2:1 that gives 50 high, so 120x60
        // with padding.
        assertMeasured(image, makeMeasureSpec(120, AT_MOST), big, 120, 60);
        image.setImageDrawable(drawable(100, 200));
        // The 100x200 drawable hits the 140 height cap, giving 70x140 content and 90x150 overall.
        assertMeasured(image, big, big, 90, 150);
    }

    @Test
    public void noOrSizelessDrawableMeasuresAsImageView() {
        int big = makeMeasureSpec(1000, AT_MOST);
        // With no drawable only the padding counts, giving 20x10.
        assertMeasured(image, big, big, 20, 10);
        image.setImageDrawable(new ColorDrawable());
        // A ColorDrawable has no intrinsic size, and ImageView counts that as 1x1, hence 21x11.
        assertMeasured(image, big, big, 21, 11);
    }

    private AspectRatioImageView variant(String adjust) {
        AspectRatioImageView v = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        // 10/5 on every side adds 20 to the width and 10 to the height.
        v.setPadding(10, 5, 10, 5);
        v.setImageDrawable(drawable(200, 100));
        return v;
    }

    @Test
    public void oneFlagFollowsDrawableOnThatAxisOnly() {
        int big = makeMeasureSpec(1000, AT_MOST);
        // A plain ImageView would measure 420x110 and 220x210 here.
        assertMeasured(variant("height"), makeMeasureSpec(420, EXACTLY), big, 420, 210);
        assertMeasured(variant("width"), big, makeMeasureSpec(210, EXACTLY), 420, 210);
    }

    @Test
    public void ratioAgainstIdThatNoAncestorHoldsLeavesBoxUnclamped() {
        // The view is added beside image, so list is not among its ancestors and the 0.5 ratio has
        // nothing to clamp against. The drawable therefore fills the 1000 spec at 2:1, giving
        // 1000x500.
        AspectRatioImageView v = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentViewId, "@id/list").build());
        v.setImageDrawable(drawable(200, 100));
        ((ViewGroup) image.getParent()).addView(v);
        assertMeasured(v, makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST), 1000, 500);
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenRemovedFromWindow() {
        RecyclerView list = activity.findViewById(R.id.list);
        assertTrue(list instanceof DetachingRecyclerView);
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
                return new RecyclerView.ViewHolder(new View(p.getContext())) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int i) { }
            public int getItemCount() { return 3; }
        });
        // Measuring and laying out makes the adapter create its three child views.
        list.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(300, EXACTLY));
        list.layout(0, 0, 400, 300);
        assertEquals(3, list.getChildCount());
        // Removing the view from its parent takes it off the window, and that is what must clear
        // the adapter.
        assertTrue(list.isAttachedToWindow());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsConfigurationInManifest() {
        Glide glide = Glide.get(activity.getApplication());
        // decodeFormat is read by its private field name, because Glide does not expose it.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
