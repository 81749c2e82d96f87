package im.crisp.client.cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.BuildConfig;
import im.crisp.client.Crisp;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.data.OperatorKey;
import im.crisp.client.internal.data.content.ChatEvent;
import im.crisp.client.bus.event.SessionJoinedEvent;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.ui.util.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;

/**
 * Provide an interface to persist data.
 */
public final class DataCache {

    private static final String CACHE_NAME = "CrispDataCache";
    private static final String CACHE_PATH_SUFFIX = "/im.crisp.client/cache/data";
    private static final String SETTINGS_KEY = "settings";
    private static final String SESSION_KEY = "session";
    private static final String OPERATOR_KEY = "operator";
    private static final String MESSAGES_KEY = "messages";
    private static final String PENDING_MESSAGES_KEY = "messages_pending";
    private static final String MESSAGE_KEY_PREFIX = "message_";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. DiskLruCache evicts least recently used entries above
     * this size.
     */
    private static final int MAX_CACHE_SIZE = 5 * 1024 * 1024;
    /**
     * Each key holds a single value, so every read and write uses index 0.
     */
    private static final int VALUE_COUNT = 1;
    private static DataCache instance;
    private SettingsEvent settings;
    private SessionJoinedEvent session;
    private ArrayList<Operator> operators;
    private Operator operator;
    /**
     * messageIds and messages are parallel lists: the id at index i belongs to the message at
     * index i. pendingMessageIds and pendingMessages follow the same rule. Every mutation below
     * keeps both lists of a pair at the same index.
     */
    private ArrayList<Long> messageIds;
    private ArrayList<Message> messages;
    private ArrayList<Long> pendingMessageIds;
    private ArrayList<Message> pendingMessages;
    private DiskLruCache diskCache;

    private DataCache(@NonNull Context context) {
        File diskCacheDir = context.getCacheDir();
        try {
            String diskCachePath = diskCacheDir.getCanonicalPath() + CACHE_PATH_SUFFIX;
            // DiskLruCache discards existing entries when the app version passed here differs from
            // the one on disk, so bumping VERSION_CODE wipes the cache.
            diskCache = DiskLruCache.open(new File(diskCachePath), BuildConfig.VERSION_CODE, VALUE_COUNT, MAX_CACHE_SIZE);
            // The order matters. getMessageIds loads the messages and then the pending ids, and
            // the pending list is resolved through messageIds and messages, which must already be
            // filled.
            getSettings(); // this will fill the cached settings values
            getSession(); // this will fill the cached session values
            getOperator(); // this will fill the cached operator value
            getMessageIds(); // this will fill the cached message ids, then all the messages
        } catch (IOException e) {
            // If opening fails, none of the loads above run and the cached fields stay null.
            e.printStackTrace();
        }
    }

    /************************
     DataCache API
     ************************/

    /**
     * @return The singleton instance of {@link DataCache}, while it creates a new one if not set,
     * using {@link Crisp#getContext()} as context.
     */
    public static synchronized DataCache getInstance() {
        // Only the first call uses a context. Later calls return the same instance whatever the
        // context is.
        if (instance == null)
            instance = new DataCache(Crisp.getContext());
        return instance;
    }

    public static synchronized DataCache getInstance(Context context) {
        if (instance == null) {
            instance = new DataCache(context);
        }
        return instance;
    }

    /************************
     Private API
     ************************/

    /**
     * Refresh the operators list from the current session,
     * or from the settings if there is no session.
     */
    private void refreshOperators() {
        // The session's active operators take priority over the settings' operators. With neither,
        // the list is empty. The copy means later changes to the source lists do not show here.
        ArrayList<Operator> operators;
        if (session != null)
            operators = new ArrayList<>(session.getActiveOperators());
        else if (settings != null)
            operators = new ArrayList<>(settings.operators);
        else
            operators = new ArrayList<>(0);
        this.operators = operators;
    }

    private boolean saveOperator(@NonNull Operator operator) {
        DiskLruCache.Editor writer;
        try {
            // DiskLruCache returns a null editor while another edit on the same key is in
            // progress. That case is reported as a failed save.
            writer = diskCache.edit(OPERATOR_KEY);
            if (writer == null)
                return false;
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(writer.newOutputStream(0));
            objectOutputStream.writeObject(operator);
            objectOutputStream.close();
            writer.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Check that a given operator is the current one in use.
     *
     * @param operator The operator to check.
     * @return {@code true} if both are the same {@code false} otherwise.
     */
    private boolean isCurrentOperator(@NonNull Operator operator) {
        Operator current = getOperator();
        return current != null && current.equals(operator);
    }

    private boolean insertMessageId(long messageId, int targetPosition) {
        // The disk copy is written first. The caller updates the in-memory list only after this
        // succeeds.
        ArrayList<Long> messagesIds = new ArrayList<>(this.messageIds);
        messagesIds.add(targetPosition, messageId);
        return saveMessageIds(messagesIds);
    }

    private boolean removeMessageId(long messageId) {
        ArrayList<Long> messagesIds = new ArrayList<>(this.messageIds);
        // The long argument cannot narrow to an int index, so it is boxed and remove(Object)
        // deletes by value rather than by position.
        messagesIds.remove(messageId);
        return saveMessageIds(messagesIds);
    }

    private boolean saveMessageIds(@NonNull ArrayList<Long> messageIds) {
        DiskLruCache.Editor writer;
        try {
            writer = diskCache.edit(MESSAGES_KEY);
            if (writer == null)
                return false;
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(writer.newOutputStream(0));
            objectOutputStream.writeObject(messageIds);
            objectOutputStream.close();
            writer.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @NonNull
    private synchronized ArrayList<Long> getMessageIds() {
        if (messageIds == null) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(MESSAGES_KEY);
                // A missing entry or an unreadable one both yield an empty list.
                messageIds = (snapshot == null)
                        ? new ArrayList<>(0)
                        : new ArrayList<>((List<Long>) new ObjectInputStream(snapshot.getInputStream(0)).readObject());
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                messageIds = new ArrayList<>(0);
            }
            // The messages are loaded from the ids just read, and only then the pending ids, which
            // depend on both.
            getMessages();
            getPendingMessageIds();
        }
        return messageIds;
    }

    private boolean clearMessageIds() {
        // An empty in-memory list is taken to mean there is nothing on disk to remove.
        if (messageIds.isEmpty())
            return true;

        try {
            if (diskCache.remove(MESSAGES_KEY))
                messageIds = new ArrayList<>(0);
            else
                return false;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean addPendingMessageId(long messageId) {
        ArrayList<Long> messagesIds = new ArrayList<>(this.pendingMessageIds);
        // This returns false for an id that is already pending. updateMessage relies on that to
        // fall back to replacing the message in place.
        if (messagesIds.contains(messageId))
            return false;
        messagesIds.add(messageId);
        return savePendingMessageIds(messagesIds);
    }

    private boolean removePendingMessageId(long messageId) {
        ArrayList<Long> messagesIds = new ArrayList<>(this.pendingMessageIds);
        // As in removeMessageId, the boxed long removes by value.
        messagesIds.remove(messageId);
        return savePendingMessageIds(messagesIds);
    }

    private boolean savePendingMessageIds(@NonNull ArrayList<Long> messageIds) {
        DiskLruCache.Editor writer;
        try {
            writer = diskCache.edit(PENDING_MESSAGES_KEY);
            if (writer == null)
                return false;
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(writer.newOutputStream(0));
            objectOutputStream.writeObject(messageIds);
            objectOutputStream.close();
            writer.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @NonNull
    private synchronized ArrayList<Long> getPendingMessageIds() {
        if (pendingMessageIds == null) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(PENDING_MESSAGES_KEY);
                pendingMessageIds = (snapshot == null)
                        ? new ArrayList<>(0)
                        : new ArrayList<>((List<Long>) new ObjectInputStream(snapshot.getInputStream(0)).readObject());
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                pendingMessageIds = new ArrayList<>(0);
            }
            getPendingMessages();
        }
        return pendingMessageIds;
    }

    private boolean clearPendingMessages() {
        if (pendingMessages.isEmpty())
            return true;

        try {
            if (diskCache.remove(PENDING_MESSAGES_KEY))
                pendingMessages = new ArrayList<>(0);
            else
                return false;
            pendingMessageIds = new ArrayList<>(0);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean saveMessage(@NonNull Message message) {
        DiskLruCache.Editor writer;
        try {
            // Each message is stored under its own key; for example, id 42 is stored under
            // "message_42".
            writer = diskCache.edit(MESSAGE_KEY_PREFIX + message.getId());
            if (writer == null)
                return false;
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(writer.newOutputStream(0));
            objectOutputStream.writeObject(message);
            objectOutputStream.close();
            writer.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean deleteMessageFile(long messageId) {
        try {
            return diskCache.remove(MESSAGE_KEY_PREFIX + messageId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Nullable
    private synchronized Message getMessage(long messageId) {
        if (!hasMessageId(messageId))
            return null;
        int targetPosition = messageIds.indexOf(messageId);
        // The index found in messageIds is valid in messages because the two lists are parallel.
        return messages.get(targetPosition);
    }

    @Nullable
    private Message loadMessageFromDisk(long messageId) {
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(MESSAGE_KEY_PREFIX + messageId);
            if (snapshot == null)
                return null;
            // A missing entry or an unreadable one returns null.
            return (Message) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private synchronized boolean clearMessages() {
        if (messages.isEmpty())
            return true;
        boolean deleted;
        // The ids are copied first because clearMessageIds replaces the list. The copy is still
        // needed to delete each message file afterwards.
        ArrayList<Long> deletedMessageIds = new ArrayList<>(messageIds);
        deleted = clearMessageIds() && clearPendingMessages();
        if (deleted) {
            messages = new ArrayList<>(0);
            // empty any message file
            for (Long messageId : deletedMessageIds) {
                // Message files are deleted only after both index entries are gone. A failed file
                // deletion does not change the result.
                deleteMessageFile(messageId);
            }
        }
        return deleted;
    }

    /************************
     SettingsEvent
     ************************/

    /**
     * Save a given {@link SettingsEvent} with the operators contacts,
     * then refresh current operators list.
     *
     * @param settings The settings values to save.
     * @return {@code true} upon success,  {@code false} otherwise.
     */
    public final boolean saveSettings(SettingsEvent settings) {
        DiskLruCache.Editor writer;
        try {
            writer = diskCache.edit(SETTINGS_KEY);
            if (writer == null)
                return false;
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(writer.newOutputStream(0));
            objectOutputStream.writeObject(settings);
            objectOutputStream.close();
            writer.commit();
            // The in-memory copy and the operators change only after the disk write has been
            // committed.
            this.settings = settings;
            refreshOperators();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Retrieve the {@link SettingsEvent} with the operators contacts,
     * then refresh current operators list.
     *
     * @return The settings values, {@code null} if none or in case of error.
     */
    @Nullable
    public final SettingsEvent getSettings() {
        if (settings == null) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(SETTINGS_KEY);
                if (snapshot == null)
                    settings = null;
                else
                    settings = (SettingsEvent) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                settings = null;
            } finally {
                // This runs on success and on failure, so the operators list always reflects
                // whatever settings are now held. A missing entry is not remembered, so each call
                // with no settings reads the disk again.
                refreshOperators();
            }
        }
        return settings;
    }

    /************************
     SessionJoinedEvent
     ************************/

    /**
     * Save a given {@link SessionJoinedEvent},
     * then refresh current operators list.
     *
     * @param session The session values to save.
     * @return {@code true} upon success,  {@code false} otherwise.
     */
    public final boolean saveSession(@NonNull SessionJoinedEvent session) {
        DiskLruCache.Editor writer;
        try {
            writer = diskCache.edit(SESSION_KEY);
            if (writer == null)
                return false;
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(writer.newOutputStream(0));
            objectOutputStream.writeObject(session);
            objectOutputStream.close();
            writer.commit();
            this.session = session;
            refreshOperators();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Nullable
    public final SessionJoinedEvent getSession() {
        if (session == null) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(SESSION_KEY);
                if (snapshot == null)
                    session = null;
                else
                    session = (SessionJoinedEvent) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                session = null;
            } finally {
                // This refreshes the operators as in getSettings, because the session takes
                // priority over the settings.
                refreshOperators();
            }
        }
        return session;
    }

    /**
     * Try to clear all the datas of the current session.
     * It will delete the internal storage of the session,
     * along with the messages linked to the session and operators datas.
     *
     * @return {@code true} if the session has been cleared,
     * or that the session is already empty.
     */
    public final boolean clearSession() {
        // With no session in memory, the messages and operator are left untouched.
        if (session == null)
            return true;

        try {
            // The steps run in order: messages, operator, then the session entry. The first
            // failure stops the sequence and leaves the remaining parts in place.
            if (!clearMessages())
                return false;

            if (!clearOperator())
                return false;

            if (diskCache.remove(SESSION_KEY))
                session = null;
            else
                return false;
            refreshOperators();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /************************
     DataCache's Operator
     ************************/

    /**
     * @return The list of known operators of the current website.
     */
    @Nullable
    public final ArrayList<Operator> getOperators() {
        return this.operators;
    }

    /**
     * Find into the operators' list an operator, that matches well the given one
     *
     * @param operatorKey An operator key to find into current operators list ({@link #operators}).
     * @return Nullable {@link Operator}.
     */
    @Nullable
    public synchronized Operator findOperator(@NonNull OperatorKey operatorKey) {
        if (operators == null)
            return null;
        Operator operator = null;
        String targetUserId = operatorKey.getUserId();
        // The loop stops at the first operator whose userId matches.
        for (Iterator<Operator> it = operators.iterator(); operator == null && it.hasNext(); ) {
            Operator potentialOperator = it.next();
            if (potentialOperator.userId.equals(targetUserId))
                operator = potentialOperator;
        }
        return operator;
    }

    /**
     * @return The session related operator, if any.
     */
    @Nullable
    public final Operator getOperator() {

        if (operator == null) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(OPERATOR_KEY);
                if (snapshot == null)
                    operator = null;
                else
                    operator = (Operator) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                operator = null;
            }
        }
        return operator;
    }

    /**
     * Clear the current session related operator.
     *
     * @return {@code true} if cleared {@code false} otherwise.
     */
    public final boolean clearOperator() {
        // An operator that is not in memory counts as already cleared, and the disk is not
        // checked.
        if (operator == null)
            return true;
        try {
            if (diskCache.remove(OPERATOR_KEY)) {
                operator = null;
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /************************
     DataCache's Message
     ************************/

    /**
     * Add a a given message into the cache, which will be placed relatively to the message timestamp.
     *
     * @param message The message to interpolate.
     * @return {@code true} if the cache has changed, {@code false} otherwise.
     */
    public synchronized boolean addMessage(@NonNull Message message) {
        long messageId = message.getId();
        if (hasMessageId(messageId))
            return false;
        else if (saveMessage(message)) { // Save Message Object
            // find the message position by timestamp
            ArrayList<Message> sortedMessages = new ArrayList<>(messages);
            sortedMessages.add(message);
            // Collections.sort is stable, so the new message, appended last, lands after existing
            // messages with an equal timestamp. For example, with timestamps [10, 20, 30], a new
            // message at 20 goes to index 2.
            Collections.sort(sortedMessages, (first, second) -> Long.compare(first.getTimestamp().getTime(), second.getTimestamp().getTime()));
            int targetPosition = sortedMessages.indexOf(message);
            OperatorKey operatorKey = message.getOperatorKey();
            boolean fromOperator = message.isFromOperator();
            boolean synced = message.isSynced();
            Operator messageOperator = fromOperator ? findOperator(operatorKey) : null;
            // An operator message that is not yet synced needs an operator found in the current
            // list, which is saved unless it is already the current one. The message id is then
            // written into the ordered index. User messages that are not synced are also written
            // into the pending index. Memory is touched only once every disk step has succeeded.
            if ((synced || !fromOperator || messageOperator != null && (isCurrentOperator(messageOperator) || saveOperator(messageOperator))) && // operator messages need a known operator
                    insertMessageId(messageId, targetPosition) && // Add the message Id at its position
                    (fromOperator || synced || addPendingMessageId(messageId))) { // Otherwise, add it into pending messages
                messageIds.add(targetPosition, messageId);
                if (!fromOperator && !synced) {
                    pendingMessageIds.add(messageId);
                    pendingMessages.add(message);
                }
                messages.add(targetPosition, message);
                // The operator of the most recently added operator message becomes the session
                // operator.
                if (messageOperator != null)
                    operator = messageOperator;
                return true;
            }
        }
        return false;
    }

    /**
     * Update the content of a given message in the cache.
     *
     * @param message    The message to update.
     * @param mustExist  {@code true} if the message is supposed to be in the cache,
     *                   preventing from updating it if the message is not found.
     * @param pending   {@code true} to add the message to the pending list if it is not there yet.
     * @return {@code true} if the cache has changed, {@code false} otherwise.
     */
    public synchronized boolean updateMessage(@NonNull Message message, boolean mustExist, boolean pending) {
        long messageId = message.getId();
        if (mustExist && !hasMessageId(messageId))
            return false;
        else if (saveMessage(message)) { // not yet or already saved
            // When a pending message is newly added to the pending ids, it goes into the
            // pending lists only. Otherwise, including when it is already pending, it replaces the
            // entry in messages.
            if (!pending || !addPendingMessageId(messageId)) {
                int targetPosition = messageIds.indexOf(messageId);
                messages.set(targetPosition, message);
            } else { // this message is then pending acknowledge
                pendingMessageIds.add(messageId);
                pendingMessages.add(message);
            }
            return true;
        }
        return false;
    }

    /**
     * Replace the content of a given message in the cache.
     *
     * @param message    The message with content to replace.
     * @param mustExist  {@code true} if the message is supposed to be in the cache,
     *                   preventing from updating it if the message is not found.
     * @return {@code true} if the cache has changed, {@code false} otherwise.
     */
    public synchronized boolean replaceMessage(@NonNull Message message, boolean mustExist) {
        long messageId = message.getId();
        if (mustExist && !hasMessageId(messageId))
            return false;
        else if (saveMessage(message)) {
            // The message keeps its current position, even if its timestamp has changed.
            int targetPosition = messageIds.indexOf(messageId);
            messages.set(targetPosition, message);
            return true;
        }
        return false;
    }

    /**
     * This method acts differently depending on the given acknowledgement state:
     * - <i>If acknowledged</i>, it removes the message id from the pending list and set it "not pending"
     * - <i>If unacknowledged</i>, it set the message "pending"
     * @param message The message matching the event
     * @param acknowledged Indicate if the message is acknowledged or pending.
     * @return {@code Message} upon success, {@code null} if it not found or could not be saved.
     */
    @Nullable
    public synchronized Message acknowledgeMessage(@NonNull Message message, boolean acknowledged) {
        long messageId = message.getId();
        if (!hasMessageId(messageId) || (acknowledged && !isPendingMessage(messageId)))
            return null; // unsaved or no longer pending message, cannot process.

        // These flags are set on the caller's object before it is saved. The same instance then
        // sits in the cache.
        message.setSending(false);
        message.setPending(!acknowledged);

        if (!replaceMessage(message, false) ||
                (acknowledged && !removePendingMessageId(messageId))) {
            return null;
        }

        if (acknowledged) {
            // One index removes the entry from both pending lists, because they are parallel.
            int targetPosition = pendingMessageIds.indexOf(messageId);
            pendingMessageIds.remove(targetPosition);
            pendingMessages.remove(targetPosition);
        }

        return message;
    }

    /**
     * Set the given messages as read.
     *
     * @param messagesIds The ids list of the messages to set as read.
     *                    If some of these IDs no longer exist in the cache,
     *                    they will be ignored without failing.
     * @return {@code true} if every found message has been saved, {@code false} otherwise.
     */
    public synchronized boolean markMessagesRead(@NonNull List<Long> messagesIds) {
        boolean updated = true;
        for (Long messagesId : messagesIds) {
            // getMessage returns the cached instance, so setRead changes the in-memory message
            // directly, and replaceMessage persists it.
            Message message = getMessage(messagesId);
            if (message != null) {
                message.setRead(true);
                // One failure does not stop the loop. The remaining messages are still marked and
                // saved.
                if (!replaceMessage(message, false))
                    updated = false;
            }
        }
        return updated;
    }

    /**
     * @param messageId The message ID to check.
     * @return {@code true} if the message ID is in the local cache.
     */
    public final boolean hasMessageId(long messageId) {
        // This is a linear scan over all cached ids.
        return messageIds.contains(messageId);
    }

    /**
     * Find a message in the cache based on message ID.
     *
     * @param messageId The message ID to find.
     * @return The found message if any, {@code null} otherwise.
     */
    @Nullable
    public final Message findMessage(long messageId) {
        return getMessage(messageId);
    }

    /**
     * Find messages in the cache based on message ID.
     * Keeps the same order as {@code messageIds} (used as ID binders),
     * and removes the IDs without a found counterpart.
     *
     * @return A list containing the found messages if any, empty otherwise.
     */
    @NonNull
    public final synchronized ArrayList<Message> getMessages() {
        if (messages == null) {
            this.messages = new ArrayList<>(messageIds.size());
            // Ids whose file is missing or unreadable are dropped from the in-memory list so the
            // two lists stay parallel. The index on disk is not rewritten.
            for (ListIterator<Long> it = messageIds.listIterator(); it.hasNext(); ) {
                Long messageId = it.next();
                Message message = loadMessageFromDisk(messageId);
                if (message != null)
                    this.messages.add(message);
                else
                    it.remove();
            }
        }
        return this.messages;
    }

    /**
     * @return The file contents out of all the messages.
     */
    @NonNull
    public final synchronized ArrayList<ChatEvent> getFileContents() {
        List<Message> messages = getMessages();
        ArrayList<ChatEvent> files = new ArrayList<>(messages.size());

        for (ListIterator<Message> it = messages.listIterator(); it.hasNext(); ) {
            Message message = it.next();
            if (message.isFile())
                files.add((ChatEvent) message.getContent());
        }
        return files;
    }

    /**
     * @return The messages sent by the user that need to be acknowledged.
     */
    @NonNull
    public final synchronized ArrayList<Message> getPendingMessages() {
        if (this.pendingMessages == null) {
            this.pendingMessages = new ArrayList<>(pendingMessageIds.size());
            for (ListIterator<Long> it = pendingMessageIds.listIterator(); it.hasNext(); ) {
                Long messageId = it.next();
                // This goes through getMessage, so it needs messageIds and messages already
                // loaded. Pending ids with no cached message are dropped from memory.
                Message message = getMessage(messageId);
                if (message != null)
                    pendingMessages.add(message);
                else
                    it.remove();
            }
        }
        return pendingMessages;
    }

    /**
     * @return A {@link TreeMap} with {@link ArrayList <Message>} organized by date.
     */
    @NonNull
    public final synchronized TreeMap<Date, ArrayList<Message>> getMessagesByDate() {
        // Consecutive messages on the same day share one bucket, keyed by the timestamp of the
        // first message of that day, not by midnight. For example, messages at 09:00 and 15:00 on
        // one day and 08:00 the next give two keys: 09:00 and 08:00 of the next day. This relies
        // on getMessages being sorted by timestamp.
        TreeMap<Date, ArrayList<Message>> result = new TreeMap<>();
        ArrayList<Message> bucket = null;
        Date day = null;

        for (Message message : getMessages()) {
            Date messageDate = message.getTimestamp();
            if (day == null) {
                day = messageDate;
                bucket = new ArrayList<>(Collections.singletonList(message));
            } else if (DateUtils.isSameDay(day, messageDate)) {
                bucket.add(message);
            } else {
                result.put(day, bucket);
                day = messageDate;
                bucket = new ArrayList<>(Collections.singletonList(message));
            }
        }

        // The last day's bucket is not added inside the loop, so it is added here.
        if (day != null && !result.containsKey(day))
            result.put(day, bucket);

        return result;
    }

    /**
     * Remove a message from the cache and its associated ID
     * from the message IDs cache.
     *
     * @param messageId The wanted ID to remove.
     * @return {@code true} if the internal caches have changed, {@code false} otherwise.
     */
    public final synchronized boolean removeMessage(long messageId) {
        if (!hasMessageId(messageId))
            return false;
        else if (removeMessageId(messageId)) {
            deleteMessageFile(messageId);
            int messageIndex = messageIds.indexOf(messageId);
            messageIds.remove(messageIndex);
            messages.remove(messageIndex);
            return true;
        }
        return false;
    }

    /**
     * Check that there are unread messages in the cache.
     *
     * @return true if the captured messages contains any unread one, false otherwise.
     */
    public final synchronized boolean hasUnreadMessages() {
        // The lock keeps other threads from changing the list during the loop.
        for (Message message : this.messages) {
            if (message.isUnread())
                return true;
        }
        return false;
    }

    public final boolean isPendingMessage(long messageId) {
        return pendingMessageIds.contains(messageId);
    }
}
