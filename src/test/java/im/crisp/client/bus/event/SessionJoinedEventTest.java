/*
 * Checks SessionJoinedEvent's pending and authorized flags and its round trip through DataCache.
 * The cache is a singleton held in a private static field. instance swaps it by reflection, and
 * dropCache clears it after each test, so the next getInstance builds a new cache that reads back
 * what was saved.
 */
package im.crisp.client.bus.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import im.crisp.client.cache.DataCache;
import im.crisp.client.gson.GsonProvider;

/** The session's identity flags, and the session as the cache keeps it across a restart. */
@RunWith(RobolectricTestRunner.class)
public class SessionJoinedEventTest {
    /**
     * Gson parses leniently from a string, which is why the JSON below may use single quotes.
     */
    private static final Gson GSON = GsonProvider.getCompactGson();

    @After
    public void dropCache() throws Exception {
        instance(null);
    }

    @Test
    public void unsetFlagsReadFalseAndAGivenContactAuthorizes() {
        // There are no flags in the storage state, so both read false.
        final SessionJoinedEvent session = GSON.fromJson("{'storage':{'state':{}}}", SessionJoinedEvent.class);
        assertFalse(session.isPending());
        assertFalse(session.isAuthorized());

        // Giving an email, or on the other session a phone, is enough to authorize.
        session.setEmail("jane@example.com");
        assertTrue(session.isAuthorized());
        final SessionJoinedEvent byPhone = GSON.fromJson("{'storage':{'state':{}}}", SessionJoinedEvent.class);
        byPhone.setPhone("+33 6 12 34 56 78");
        assertTrue(byPhone.isAuthorized());
    }

    @Test
    public void aRequiredPhoneKeepsTheSessionPendingUntilGiven() {
        // Saves settings with ask_phone turned on; the session below reads them through the cache.
        final SettingsEvent settings = GSON.fromJson("{'operators':[],'settings':{'ask_phone':true}}", SettingsEvent.class);
        assertTrue(DataCache.getInstance(RuntimeEnvironment.getApplication()).saveSettings(settings));
        final SessionJoinedEvent session = GSON.fromJson("{'storage':{'state':{}}}", SessionJoinedEvent.class);
        // Offline, with ask_phone set and no phone given, the session stays pending.
        session.setOnlineState(false);
        assertTrue(session.isPending());

        // The same offline session with a phone already given is no longer pending.
        final SessionJoinedEvent byPhone = GSON.fromJson("{'phone':'+331234','storage':{'state':{}}}", SessionJoinedEvent.class);
        byPhone.setOnlineState(false);
        assertFalse(byPhone.isPending());
    }

    @Test
    public void aNewCacheReadsBackEveryFieldOfTheSession() throws Exception {
        // Every field the session serializes is set, so the comparison below catches any field
        // that is not saved or read back.
        final String json = "{'session_id':'session_1','session_hash':'h','last_active':1700000000000,'buster':7,"
                + "'initiated':true,'socket':true,'email':'jane@example.com','phone':'+331234','nickname':'Jane',"
                + "'url':'http://example.com/','identity':{},'segments':['vip'],'data':{'plan':'pro'},"
                + "'users_available':true,'last_available':1700000001000,'response_metrics':{'average':60000},"
                + "'count_operators':2,'active_operators':[{'user_id':'op-alice','name':'Alice','avatar':'http://h/a.png'}],"
                + "'status':{'state':'dead','timestamp':1700000002000},"
                + "'storage':{'state':{'flags':{'pending':true,'authorized':true}}},'sync':{},'context':{}}";
        final SessionJoinedEvent session = GSON.fromJson(json, SessionJoinedEvent.class);
        assertTrue(DataCache.getInstance(RuntimeEnvironment.getApplication()).saveSession(session));

        // Dropping the singleton makes the next getInstance build a cache from saved data only.
        instance(null);
        final SessionJoinedEvent restored = DataCache.getInstance(RuntimeEnvironment.getApplication()).getSession();
        // Comparing the JSON of both sessions checks all fields at once.
        assertEquals(GSON.toJson(session), GSON.toJson(restored));
        assertEquals(SessionJoinedEvent.EVENT_NAME, restored.getEventName());
        assertTrue(restored.isPending() && restored.isAuthorized());
        // The restored cache also returns the operator listed in the session's active operators.
        assertEquals("op-alice", DataCache.getInstance().getOperators().get(0).userId);
    }

    /**
     * Sets DataCache's private static instance by reflection; null forces a new cache on the next
     * getInstance.
     */
    private static void instance(DataCache value) throws Exception {
        final Field field = DataCache.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, value);
    }
}
