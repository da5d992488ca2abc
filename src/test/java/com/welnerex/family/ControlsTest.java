/*
 * Checks small pieces of the app's interface and setup under Robolectric, one per test: how many
 * columns the grid layout manager picks for a given list width and screen, whether the detaching
 * list lets go of its adapter when taken out of its parent, whether the checkbox preference lets
 * its title wrap, which format Glide decodes with, and whether the services and the receiver are
 * declared. The two grid tests share spanCountAtWidth, which builds a new activity on every call,
 * so no layout state carries from one call to the next.
 */
package com.welnerex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /** Lays out a grid of the given width in an activity and returns its span count. */
    private static int spanCountAtWidth(int width, int baseSpanCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, baseSpanCount);
        recyclerView.setLayoutManager(layoutManager);
        // The width is in pixels, and every grid test runs at mdpi, where one dp is one pixel, so
        // the list width compares directly with the screen width in the qualifiers.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Idling the main looper lets the layout pass run, so the span count returned below is the
        // one chosen for the measured width rather than the constructor's base count.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-mdpi")
    public void gridTakesMoreColumnsWhenWiderThanTheLargeScreen() {
        // 800 px screen, 2 columns of 400 px: a 1600 px list fits 4 of that width.
        assertEquals(4, spanCountAtWidth(1600, 2));
        // At 700 px the list is narrower than the 800 px screen, so the base count of 2 stays.
        assertEquals(2, spanCountAtWidth(700, 2));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-mdpi")
    public void gridKeepsItsColumnsOnAnOrdinaryScreen() {
        // A normal-sized screen keeps the base 2 columns even for a 1600 px list, so the extra
        // columns depend on the screen's size class as well as on the list's width.
        assertEquals(2, spanCountAtWidth(1600, 2));
    }

    @Test
    public void detachedListLetsGoOfItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        // A one-element array lets the anonymous adapter record the callback, since a captured
        // local variable cannot be reassigned.
        boolean[] detached = new boolean[1];
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // With no items nothing is created or bound; the test only watches the detach
                // callback.
                return 0;
            }

            @Override
            public void onDetachedFromRecyclerView(RecyclerView view) {
                detached[0] = true;
            }
        });
        // Setting the list as content gives it a parent, which the next line removes it from.
        activity.setContentView(recyclerView);
        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
        assertTrue(detached[0]);
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setId(android.R.id.title);
        // The title starts as a single line, so a maximum of Integer.MAX_VALUE lines after binding
        // shows that the preference lifted the limit.
        title.setSingleLine(true);
        FrameLayout row = new FrameLayout(RuntimeEnvironment.getApplication());
        row.addView(title);
        new CustomCheckboxPreference(RuntimeEnvironment.getApplication())
                .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void glideDecodesWithAlpha() throws Exception {
        // decodeFormat is private, so it is read by reflection from the instance that Glide.get
        // builds with the app's configuration.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void servicesAndReceiverAreRegistered() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // getServiceInfo throws NameNotFoundException for a class the manifest does not declare,
        // which fails the test before assertNotNull is reached.
        for (Class<?> cls : new Class<?>[]{FileDownloader.class, AudioCacheService.class, AudioCacheUpdater.class,
                AudioCacheSaver.class, AudioCacheLoader.class})
            assertNotNull(packageManager.getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), cls), 0));
        assertNotNull(packageManager.getReceiverInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioIntentReceiver.class), 0));
    }
}
