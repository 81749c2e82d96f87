/*
 * Reads ArticleSuggestEvent from relay JSON with the compact Gson. getFirstResult is the first
 * slug in results, or null when there is none, and a payload without results still gives an empty
 * list rather than null.
 */
package im.crisp.client.bus.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import im.crisp.client.gson.GsonProvider;

/** The helpdesk suggestion read from the relay's payload. */
public class ArticleSuggestEventTest {

    @Test
    public void thePayloadGivesTheFirstSlugOrNone() {
        final ArticleSuggestEvent found = GsonProvider.getCompactGson()
                .fromJson("{\"results\":[\"reset-password\",\"billing\"]}", ArticleSuggestEvent.class);
        assertEquals("reset-password", found.getFirstResult());
        final ArticleSuggestEvent none = GsonProvider.getCompactGson().fromJson("{}", ArticleSuggestEvent.class);
        assertNull(none.getFirstResult());
        assertTrue(none.getResults().isEmpty());
    }
}
