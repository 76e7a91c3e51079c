/*
 * Feeds speeds to MoveStateDisplay.updateChart and checks that only every tenth sample changes the
 * maximum and the average, with each counted sample clamped to 0..50.
 */
package com.caltalor.ipsapp.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoveStateDisplayTest {
    private static void samples(MoveStateDisplay display, float speed, int count) {
        for (int i = 0; i < count; i++)
            display.updateChart(speed);
    }

    @Test
    public void everyTenthSampleCountsClampedTo0To50() {
        // A static field, so it is reset here before the display is built.
        MoveStateDisplay.milSecond100 = 0;
        MoveStateDisplay display = new MoveStateDisplay(RuntimeEnvironment.getApplication());
        samples(display, 30f, 9);
        assertEquals(0f, display.thisTimeMaxSpeed, 0f);
        samples(display, 80f, 1);
        // The tenth call counts; 80 is clamped to 50.
        assertEquals(50f, display.thisTimeMaxSpeed, 0f);
        assertEquals(50f, display.thisTimeAverageSpeed, 0f);
        samples(display, 45f, 9);
        samples(display, -5f, 1);
        assertEquals(50f, display.thisTimeMaxSpeed, 0f);
        // The twentieth sample, -5, counts as 0, so the average is (50 + 0) / 2 = 25; the nine 45s
        // in between do not count.
        assertEquals(25f, display.thisTimeAverageSpeed, 0f);
        samples(display, 20f, 10);
        // The thirtieth sample, 20, gives (50 + 0 + 20) / 3 = 70/3.
        assertEquals(70f / 3, display.thisTimeAverageSpeed, 0.0001f);
    }
}
