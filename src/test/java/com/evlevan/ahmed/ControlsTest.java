/*
 * Tests two view classes under Robolectric. ColumnGridLayoutManager has its span count checked on
 * a portrait screen and on a landscape one, and CustomCheckboxPreference must let its bound title
 * use more than one line. showRecyclerView puts a RecyclerView on screen and idles the main
 * looper, so layout has happened before the assertions.
 */
package com.evlevan.ahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	/**
	 * With null, the view is laid out before it has any manager, as portraitKeepsTheSpanCount
	 * needs.
	 */
	private static RecyclerView showRecyclerView(Activity activity, ColumnGridLayoutManager beforeLayout) {
		RecyclerView recyclerView = new RecyclerView(activity);
		if (beforeLayout != null) {
			recyclerView.setLayoutManager(beforeLayout);
		}
		activity.setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		return recyclerView;
	}

	/**
	 * The qualifiers give a portrait screen of 1080 by 1920 dp at mdpi, where one dp is one pixel.
	 */
	@Test
	@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
	public void portraitKeepsTheSpanCount() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = showRecyclerView(activity, null);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(manager);
		assertEquals(2, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
	public void landscapeTakesTheColumnWidthClosestToPortraitOnceLaidOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		RecyclerView recyclerView = showRecyclerView(activity, manager);
		assertEquals(1920, recyclerView.getWidth());
		// 1080 / 2 = 540 in portrait: 1920 / 4 = 480 is closer than 1920 / 3 = 640.
		assertEquals(4, manager.getSpanCount());
		// Attached again, it starts from the given count, not from the one it took.
		activity.setContentView(new View(activity));
		// Attaching the view again and idling runs a new layout pass.
		activity.setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	public void checkboxPreferenceTitleWraps() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A layout carrying the title and checkbox ids that the binding looks up. The title starts
		// single-line, so the assertion shows that binding changed it.
		LinearLayout layout = new LinearLayout(activity);
		TextView title = new TextView(activity);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		CheckBox checkBox = new CheckBox(activity);
		checkBox.setId(android.R.id.checkbox);
		layout.addView(title);
		layout.addView(checkBox);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setTitle("A title long enough to need more than one line on a narrow screen");
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
		assertFalse(title.isSingleLine());
	}
}
