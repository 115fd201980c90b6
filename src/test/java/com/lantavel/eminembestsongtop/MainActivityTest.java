/*
 * Checks the main screen: the grid lists eight sections, the second button shows that section's
 * title, and a tap on it starts that section's activity.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheSectionsAndATapStartsOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.section_grid);
        // The grid is measured and laid out by hand at 320 by 2000 so that the RecyclerView binds
        // its view holders. Without a layout pass, findViewHolderForAdapterPosition finds none.
        grid.measure(0, 0);
        grid.layout(0, 0, 320, 2000);
        assertEquals(8, grid.getAdapter().getItemCount());
        Button second = (Button) grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(activity.getString(R.string.Audio562302_activity_title), second.getText().toString());

        second.performClick();

        assertEquals("com.lantavel.eminembestsongtop.Audio562302",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
