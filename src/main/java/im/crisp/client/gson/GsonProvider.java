/*
 * Builds, once at class load, the two shared Gson instances used for this client's JSON. Both
 * carry the same custom adapters for dates, storage states, messages, origins, participants,
 * outgoing text messages and message events. Callers choose compact or pretty output through the
 * two static getters, and the static initializer never reassigns either instance afterwards.
 */
package im.crisp.client.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.Message.MessageOrigin;
import im.crisp.client.internal.data.OperatorKey;
import im.crisp.client.internal.data.storage.StorageState.GameFieldValue;
import im.crisp.client.internal.data.storage.StorageState.IdentityValue;
import im.crisp.client.bus.event.MessageReceivedEvent;
import im.crisp.client.bus.event.MessageSentEvent;
import im.crisp.client.bus.event.MessageUpdatedEvent;

import java.util.Date;

public final class GsonProvider {

    /**
     * The builder stays in a field after the static block, but setPrettyPrinting has already
     * changed it in place, so anything created from it later would pretty-print.
     */
    private static final GsonBuilder gsonBuilder;
    private static final Gson compactGson;
    private static final Gson prettyGson;

    static {
        // @formatter:off
        gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateAdapter())
                .registerTypeAdapter(IdentityValue.class, new IdentityAdapter())
                .registerTypeAdapter(GameFieldValue.class, new GameAdapter())
                .registerTypeAdapter(Message.class, new MessageDeserializer())
                .registerTypeAdapter(MessageOrigin.class, new OriginAdapter())
                .registerTypeAdapter(OperatorKey.class, new ParticipantDeserializer())
                .registerTypeAdapterFactory(new TextMessageAdapterFactory())
                .registerTypeAdapter(MessageReceivedEvent.class, new MessageFullDeserializer())
                .registerTypeAdapter(MessageSentEvent.class, new MessageLiteDeserializer())
                .registerTypeAdapter(MessageUpdatedEvent.class, new MessageRefDeserializer());
        // The compact instance must be created before setPrettyPrinting is called. Gson takes the
        // builder's settings at create(), so swapping these two lines would make both instances
        // pretty-print.
        compactGson = gsonBuilder.create();
        prettyGson = gsonBuilder.setPrettyPrinting().create();
        // @formatter:on
    }

    /**
     * Expose gson instance for compact JSON serialization.
     *
     * @return Gson instance for compact JSON serialization
     */
    public static Gson getCompactGson() {
        return compactGson;
    }

    /**
     * Expose gson instance for pretty JSON serialization.
     *
     * @return Gson instance for pretty JSON serialization
     */
    public static Gson getPrettyGson() {
        return prettyGson;
    }
}
