/*
 * Exercises DataCache directly: message ordering and grouping by day, the list of sends still
 * waiting for acknowledgement, and what a new cache reads back after a restart. Each test starts
 * on a cache rebuilt by reopen and ends by clearing the singleton, so no cache object outlives a
 * test. reopen is also how a restart is simulated, since it drops the instance and builds a new
 * one from saved data.
 */
package im.crisp.client.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.Message.MessageOrigin;
import im.crisp.client.internal.data.content.TextContent;

/** Message order and date rows, the pending list and its acknowledgement, and what a restart reads back. */
@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {
    /**
     * Replaced by open before every test.
     */
    private DataCache cache;

    @Before
    public void open() throws Exception {
        cache = reopen();
    }

    @After
    public void drop() throws Exception {
        instance(null);
    }

    @Test
    public void keepsMessagesInTimeOrderAndGroupsThemByDay() {
        final long day = at(4, 9).getTime();
        // Added out of order: ids 3, 1, 2 and 4 at offsets 30, 10, 20 and 20 ms.
        assertTrue(cache.addMessage(synced(3, new Date(day + 30))));
        assertTrue(cache.addMessage(synced(1, new Date(day + 10))));
        assertTrue(cache.addMessage(synced(2, new Date(day + 20))));
        assertTrue(cache.addMessage(synced(4, new Date(day + 20))));
        // A repeated id is refused even with a new date, and the first copy stays.
        assertFalse(cache.addMessage(synced(2, new Date(day + 40))));
        // Sorted by date; 2 and 4 share an offset and keep the order they were added in.
        assertEquals(Arrays.asList(1L, 2L, 4L, 3L), ids(cache.getMessages()));

        // Message 5 comes later the same day, and message 6 on the next day.
        assertTrue(cache.addMessage(synced(5, at(4, 15))));
        assertTrue(cache.addMessage(synced(6, at(5, 8))));
        final TreeMap<Date, ArrayList<Message>> byDate = cache.getMessagesByDate();
        // Each day's key is the date of its earliest message: offset 10 for the first day, and the
        // 8 o'clock message for the next.
        assertEquals(Arrays.asList(new Date(day + 10), at(5, 8)), new ArrayList<>(byDate.keySet()));
        // The first day's list keeps message order, with 5 last.
        assertEquals(Arrays.asList(1L, 2L, 4L, 3L, 5L), ids(byDate.firstEntry().getValue()));
        assertEquals(Arrays.asList(6L), ids(byDate.lastEntry().getValue()));
    }

    @Test
    public void groupsByDayWhileTheSocketThreadAddsMessages() throws Exception {
        // Adds 300 messages from another thread while the test thread keeps grouping, so grouping
        // runs against a list that is changing.
        final Thread socket = new Thread(() -> {
            for (int id = 1; id <= 300; id++) {
                // Dates 1 to 300 ms after the epoch fall on one day in any zone, since zone
                // offsets are whole seconds.
                cache.addMessage(synced(id, new Date(id)));
            }
        });
        socket.start();
        while (socket.isAlive()) {
            cache.getMessagesByDate();
        }
        // Once the writer is done, all 300 messages are in the single day's group.
        assertEquals(300, cache.getMessagesByDate().firstEntry().getValue().size());
    }

    @Test
    public void tracksUnsyncedUserMessagesUntilAcknowledged() throws Exception {
        final Message sent = Message.fromText("hello");
        // Ids made in the same millisecond may match (1 in 64).
        Thread.sleep(2);
        final Message other = Message.fromText("again");
        assertTrue(cache.addMessage(sent));
        assertTrue(cache.addMessage(other));
        // A synced message is never pending, so only the two fromText messages are listed, in the
        // order they were added.
        assertTrue(cache.addMessage(synced(7, new Date())));
        assertEquals(Arrays.asList(sent.getId(), other.getId()), ids(cache.getPendingMessages()));

        // A failed acknowledgement marks the message failed but keeps it pending.
        final Message failed = cache.acknowledgeMessage(sent, false);
        assertTrue(failed.isFailed());
        assertTrue(cache.isPendingMessage(sent.getId()));

        // message:sent brings its own copy of the message.
        final Message ack = synced(sent.getId(), sent.getTimestamp());
        // The acknowledgement's own object replaces the cached one and is returned.
        assertSame(ack, cache.acknowledgeMessage(ack, true));
        assertFalse(cache.isPendingMessage(sent.getId()));
        assertEquals(Arrays.asList(other.getId()), ids(cache.getPendingMessages()));
        assertSame(ack, cache.findMessage(sent.getId()));
        // An id the cache does not hold gives null.
        assertNull(cache.acknowledgeMessage(synced(99, new Date()), true));

        // Returns true even with an unknown id in the list; only message 7 is marked read.
        assertTrue(cache.markMessagesRead(Arrays.asList(7L, 12345L)));
        assertTrue(cache.findMessage(7).isRead());
        assertFalse(cache.findMessage(other.getId()).isRead());
    }

    @Test
    public void aNewCacheReadsBackMessagesPendingIdsAndReadState() throws Exception {
        final Message pending = Message.fromText("not yet acknowledged");
        // Added out of order, with the pending message between the synced ones.
        cache.addMessage(synced(2, new Date(2000)));
        cache.addMessage(pending);
        cache.addMessage(synced(1, new Date(1000)));
        cache.markMessagesRead(Arrays.asList(1L));

        final DataCache restarted = reopen();
        // Read back in date order: the pending message was made now, later than the ones 1 and 2 s
        // after the epoch.
        assertEquals(Arrays.asList(1L, 2L, pending.getId()), ids(restarted.getMessages()));
        assertEquals(Arrays.asList(pending.getId()), ids(restarted.getPendingMessages()));
        assertTrue(restarted.findMessage(1).isRead());
        assertEquals("not yet acknowledged",
                ((TextContent) restarted.findMessage(pending.getId()).getContent()).getText());

        // A successful acknowledgement is saved too, so the next restart has nothing pending.
        restarted.acknowledgeMessage(restarted.findMessage(pending.getId()), true);
        assertTrue(reopen().getPendingMessages().isEmpty());
    }

    /**
     * Builds a text message with the given id and date that the cache treats as already synced.
     */
    private static Message synced(long id, Date date) {
        return new Message(new TextContent("m" + id), id, Message.MessageSender.USER, true,
                new MessageOrigin(MessageOrigin.OriginType.CHAT), null, date, Message.MessageType.TEXT, false, null);
    }

    /**
     * Gives a local time on the given day and hour in a fixed month; the tests depend only on
     * which times share a day.
     */
    private static Date at(int day, int hour) {
        return new GregorianCalendar(2024, Calendar.MARCH, day, hour, 0).getTime();
    }

    private static List<Long> ids(List<Message> messages) {
        return messages.stream().map(Message::getId).collect(Collectors.toList());
    }

    /**
     * Drops the singleton and builds a new cache from saved data, as after a restart.
     */
    private static DataCache reopen() throws Exception {
        instance(null);
        return DataCache.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets the private static singleton by reflection; null makes the next getInstance build a new
     * cache.
     */
    static void instance(DataCache value) throws Exception {
        final Field field = DataCache.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, value);
    }
}
