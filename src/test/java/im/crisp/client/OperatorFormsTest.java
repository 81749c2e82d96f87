/*
 * Answers an operator picker and an operator field message and checks how each row looks once the
 * answer is acknowledged. Each operator message's fingerprint ties it to the "message:update"
 * commands in the log. The test waits for those commands, then for the pending message list to
 * empty, then checks the rows again. A further operator message refreshes the list in between, to
 * show that the typed draft survives. Row and option lookups reuse the static
 * OperatorMessagesTest.row scan.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import im.crisp.client.cache.DataCache;

/** Answer an operator's picker and field message. */
public class OperatorFormsTest extends ChatTestBase {

    @Test
    public void answersPickerAndFieldMessages() {
        openChat();
        final long picker = fingerprint(operator("message", "{\"type\":\"picker\",\"content\":{\"id\":\"size\","
                + "\"text\":\"Which size?\",\"choices\":[{\"value\":\"s\",\"label\":\"Small\"},{\"value\":\"l\",\"label\":\"Large\"}]}}"));
        waitFor("picker row", () -> row("Which size?") != null);
        option(row("Which size?"), "Large").performClick();
        // Index 1 is the second choice, "Large", so the update must mark exactly the tapped option
        // as selected.
        waitFor("picker update sent", () -> update(picker) != null && update(picker).getAsJsonObject("content")
                .getAsJsonArray("choices").get(1).getAsJsonObject().get("selected").getAsBoolean());
        // An empty pending list means the update was acknowledged, and only then are the options
        // expected to lock.
        waitFor("picker acknowledged", () -> DataCache.getInstance().getPendingMessages().isEmpty());
        final View pickerRow = row("Which size?");
        assertTrue(option(pickerRow, "Large").isChecked());
        // After the answer is acknowledged both options are disabled, so the choice cannot be
        // changed, and only the picked one stays checked.
        assertFalse(option(pickerRow, "Large").isEnabled());
        assertFalse(option(pickerRow, "Small").isChecked());
        assertFalse(option(pickerRow, "Small").isEnabled());

        final long field = fingerprint(operator("message", "{\"type\":\"field\",\"content\":{\"id\":\"order\","
                + "\"text\":\"Order number?\",\"hint\":\"#\"}}"));
        waitFor("field row", () -> row("Order number?") != null);
        ((EditText) row("Order number?").findViewById(R.id.text_field_message)).setText("A-12");
        // Another message refreshes the whole list: the draft stays in the field.
        operator("message", "{\"type\":\"text\",\"content\":\"Take your time\"}");
        waitFor("list refreshed", () -> row("Take your time") != null);
        final EditText input = row("Order number?").findViewById(R.id.text_field_message);
        // The row was rebound after the refresh, so a re-read view that still holds "A-12" shows
        // the draft is kept across rebinding.
        assertEquals("A-12", input.getText().toString());
        assertTrue(input.isEnabled());
        row("Order number?").findViewById(R.id.button_field_message).performClick();
        waitFor("field update sent", () -> update(field) != null
                && "A-12".equals(update(field).getAsJsonObject("content").get("value").getAsString()));
        waitFor("field acknowledged", () -> DataCache.getInstance().getPendingMessages().isEmpty());
        final View fieldRow = row("Order number?");
        assertFalse(fieldRow.findViewById(R.id.text_field_message).isEnabled());
        // Once the answer is acknowledged the field locks and a check mark appears, while the
        // submitted value stays visible.
        assertTrue(fieldRow.findViewById(R.id.check_field_message).isShown());
        assertEquals("A-12", ((EditText) fieldRow.findViewById(R.id.text_field_message)).getText().toString());
    }

    private static long fingerprint(JsonElement answer) {
        return answer.getAsJsonObject().getAsJsonObject("payload").get("fingerprint").getAsLong();
    }

    /** The last message:update the stand-in recorded for the message, or null. */
    private static JsonObject update(long fingerprint) {
        JsonObject last = null;
        for (JsonElement command : log().getAsJsonObject().getAsJsonArray("commands")) {
            final JsonObject payload = command.getAsJsonObject().getAsJsonObject("payload");
            if ("message:update".equals(command.getAsJsonObject().get("event").getAsString())
                    && payload.get("fingerprint").getAsLong() == fingerprint) {
                last = payload;
            }
        }
        return last;
    }

    private View row(String part) {
        return OperatorMessagesTest.row(view(R.id.fragment_messages), row -> texts(row).contains(part));
    }

    /**
     * The picker's view is scanned like a message list, and each item is treated as a CheckBox
     * matched by its exact label.
     */
    private static CheckBox option(View row, String label) {
        return (CheckBox) OperatorMessagesTest.row(row.findViewById(R.id.picker_message),
                option -> label.equals(((CheckBox) option).getText().toString()));
    }
}
