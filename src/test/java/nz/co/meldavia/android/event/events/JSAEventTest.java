/*
 * Puts two events with the same name but different values into a HashSet and expects one element,
 * which needs equal hash codes as well as equality.
 */
package nz.co.meldavia.android.event.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Events that are equal, as the model's listeners compare them, hash alike.
 */
public class JSAEventTest {

    @Test
    public void equalEventsWithOtherValuesHashAlike() {
        // A size of 1 means the second event was taken as a duplicate.
        assertEquals(1, new HashSet<JSAPropertyChangeEvent>(Arrays.asList(
                new JSAPropertyChangeEvent("isPlaying", true), new JSAPropertyChangeEvent("isPlaying", false))).size());
        assertEquals(1, new HashSet<JSAObjectEvent>(Arrays.asList(
                new JSAObjectEvent("tour", "downloaded"), new JSAObjectEvent("tour", "deleted"))).size());
    }
}
