/*
 * Checks the event bus singleton under Robolectric. Events reach only the subscribers registered
 * for their class. Subscriptions filed under one tag all stop when that tag is removed. After
 * reset, the singleton accessor hands out a new bus, and its posts do not reach subscribers of the
 * old one.
 */
package com.valrelio.hh.education;

import static org.junit.Assert.assertEquals;

import com.valrelio.hh.education.base.RxBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RxBusTest {

    @Test
    public void deliversEachEventToTheSubscribersOfItsType() {
        RxBus bus = RxBus.getInstance();
        List<String> texts = new ArrayList<>();
        List<Integer> numbers = new ArrayList<>();
        Object tag = new Object();
        // Both subscriptions are filed under the same tag object, so one removeSubscriptions call
        // below must end both.
        bus.addSubscription(tag, bus.toObservable(String.class).subscribe(texts::add));
        bus.addSubscription(tag, bus.toObservable(Integer.class).subscribe(numbers::add));

        bus.post("refresh_message_list");
        bus.post(7);
        assertEquals(Arrays.asList("refresh_message_list"), texts);
        assertEquals(Arrays.asList(7), numbers);

        // After removal, the posts of "after" and 8 must add nothing, so each list stays at size
        // 1.
        bus.removeSubscriptions(tag);
        bus.post("after");
        bus.post(8);
        assertEquals(1, texts.size());
        assertEquals(1, numbers.size());
    }

    @Test
    public void resetGivesANewBusThatOldSubscribersDoNotHear() {
        RxBus old = RxBus.getInstance();
        List<String> heard = new ArrayList<>();
        // This subscriber is not filed under any tag, so the empty check below relies on reset
        // alone keeping it from hearing the new bus's post.
        old.toObservable(String.class).subscribe(heard::add);

        old.reset();
        // getInstance is called again after reset, and the test expects a different bus from old.
        RxBus fresh = RxBus.getInstance();
        List<String> freshHeard = new ArrayList<>();
        fresh.toObservable(String.class).subscribe(freshHeard::add);
        fresh.post("user_logout");

        assertEquals(0, heard.size());
        assertEquals(Arrays.asList("user_logout"), freshHeard);
    }
}
