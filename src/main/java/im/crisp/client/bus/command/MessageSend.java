package im.crisp.client.bus.command;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.content.MessageContent;
import im.crisp.client.socket.event.PlainEvent;
import im.crisp.client.ui.util.DeviceInfo;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Command when sending a new message to the server
 *
 */
public final class MessageSend extends PlainEvent {
    /**
     * The Crisp API event name
     */
    public static final String EVENT_NAME = "message:send";

    /**
     * The secret key to sign the message with
     */
    private static final String SIGNING_KEY = "YOUR_SIGNING_KEY";

    /**
     * The SDK name prefixed to the signature
     */
    private static final String APP_ID = "crisp-sdk-android";

    /**
     * The signing hashing algorithm
     */
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * The hexadecimal number digits
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * The signature used to sign the message.
     */
    @SerializedName("signature")
    private final String signature;

    /**
     * The message origin.
     */
    @SerializedName("origin")
    private final Message.MessageOrigin origin;

    /**
     * A unique identifier for the message.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;

    /**
     * The time at which the message is sent.
     */
    @SerializedName("timestamp")
    private final Date timestamp;

    /**
     * The type of content in this message.
     */
    @SerializedName("type")
    private final Message.MessageType type;

    /**
     * The content of the message.
     */
    @SerializedName("content")
    private final MessageContent content;

    /**
     * Construct a new message to send
     *
     * @param origin  the origin of the sent message
     * @param content the sent message
     * @param session the session in which the message will be sent
     */
    private MessageSend(Message.MessageOrigin origin, MessageContent content, String session) {
        // Field order matters here: sign() reads fingerprint and type, so both must be assigned
        // before it runs.
        eventName = EVENT_NAME;
        this.origin = origin;

        this.content = content;
        // The type is looked up from the content's runtime class. It must resolve to a non-null
        // type, because sign() calls type.getKey().
        this.type = Message.MessageType.CLASS_TO_TYPE.get(content.getClass());

        // The timestamp is set first because the fingerprint is generated from it.
        this.timestamp = new Date();
        this.fingerprint = DeviceInfo.generateUniqueId(timestamp);
        // The signature must be computed last, after fingerprint and type exist.
        this.signature = sign(session);
    }

    /**
     * Build a new chat message to send from the given content
     *
     * @param content the respective message content
     * @param session the session in which the message will be sent
     * @return the message to send
     */
    public static MessageSend create(MessageContent content, String session) {
        // New messages built through create() always get a CHAT origin.
        Message.MessageOrigin origin = new Message.MessageOrigin(Message.MessageOrigin.OriginType.CHAT);
        return new MessageSend(origin, content, session);
    }

    /**
     * Build a message to send from the fields of an existing message
     * @param message the message to create the body of a new one from
     * @param session the session to send the message to
     */
    private MessageSend(Message message, String session) {
        // A resend keeps the original timestamp and fingerprint, so it carries the same identity.
        // Only the signature is recomputed, against the given session.
        eventName = EVENT_NAME;

        this.origin = message.getOrigin();
        this.content = message.getContent();
        this.type = message.getType();
        this.timestamp = message.getTimestamp();
        this.fingerprint = message.getFingerprint();
        // This runs after fingerprint and type are copied, because sign() reads both.
        this.signature = sign(session);
    }

    /**
     * Send an existing message from a visitor
     * @param message the message to send from
     * @param session the session to send the message to
     * @return a new message to send to the server
     */
    public static MessageSend fromMessage(Message message, String session) {
        return new MessageSend(message, session);
    }

    /**
     * Sign the message using a secret key and its signature properties
     *
     * @param session the session in which the message will be sent
     * @return the signature
     */
    private String sign(String session) {
        // Builds "[session|fingerprint|typeKey]". For example, session "abc", fingerprint 123 and
        // type key "k" give "[abc|123|k]".
        String signatureContent = "["
            + session
            + "|" + fingerprint
            + "|" + type.getKey()
            + "]";

        // Computes HMAC-SHA256 over that string, keyed with SIGNING_KEY. The 32-byte digest
        // becomes 64 lowercase hex characters.
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(), HMAC_ALGORITHM));
            signatureContent = toHex(mac.doFinal(signatureContent.getBytes()));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        // The result has the form "crisp-sdk-android:" followed by the hex digest.
        return APP_ID + ":" + signatureContent;
    }

    /**
     * Convert a byte array to hexadecimal characters
     *
     * @param bytes the byte array
     * @return the hexadecimal message
     */
    private static String toHex(byte[] bytes) {
        // Each byte becomes two hex characters, so the output length is always twice the input
        // length.
        char[] digits = new char[bytes.length * 2];
        int value;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF removes sign extension. Byte -85 becomes 171 (0xAB).
            value = bytes[i] & 0xFF;
            // The high nibble comes first: 171 >>> 4 is 10, giving 'a', and 171 & 0x0F is 11,
            // giving 'b'.
            digits[2 * i] = HEX_DIGITS[value >>> 4];
            digits[2 * i + 1] = HEX_DIGITS[value & 0x0F];
        }

        return new String(digits);
    }

    /**
     * Get the raw message content
     *
     * @return the message content
     */
    public final MessageContent getContent() {
        return content;
    }

    /**
     * Get the type of the current message
     *
     * @return the current message type
     */
    public final Message.MessageType getType() {
        return type;
    }
}
