package im.crisp.client.bus;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.socket.event.ErrorEvent;
import im.crisp.client.bus.command.AnimationList;
import im.crisp.client.bus.command.ArticleSearch;
import im.crisp.client.bus.command.ArticleSuggest;
import im.crisp.client.bus.command.ComposeSend;
import im.crisp.client.bus.command.MessageAcknowledgeDelivered;
import im.crisp.client.bus.command.MessageAcknowledgePending;
import im.crisp.client.bus.command.MessageAcknowledgeRead;
import im.crisp.client.bus.command.MessageSend;
import im.crisp.client.bus.command.MessageUpdate;
import im.crisp.client.bus.command.SessionSetEmail;
import im.crisp.client.bus.command.SessionSetPhone;
import im.crisp.client.bus.event.AcknowledgeReadEvent;
import im.crisp.client.bus.event.ArticleSearchEvent;
import im.crisp.client.bus.event.ArticleSuggestEvent;
import im.crisp.client.bus.event.MediaAnimationsEvent;
import im.crisp.client.bus.event.MessageComposeEvent;
import im.crisp.client.bus.event.MessageReceivedEvent;
import im.crisp.client.bus.event.MessageSentEvent;
import im.crisp.client.bus.event.MessageUpdatedEvent;
import im.crisp.client.bus.event.SessionJoinedEvent;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.bus.event.WebsiteUsersAvailableEvent;
import im.crisp.client.cache.DataCache;
import im.crisp.client.cache.ImageLoader;
import im.crisp.client.internal.model.ChatEvent;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.internal.data.content.MessageContent;
import im.crisp.client.internal.data.content.UserIdentity;
import im.crisp.client.error.InvalidEmailException;
import im.crisp.client.ui.util.ComparableWeakReference;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.Smiley;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of a Crisp event bus. Receives, collects, and dispatches
 * relevant events. <br>
 * NOTE: This is a singleton class. Instance should be get through the
 * static {@link #getInstance()} method.
 */
public final class CrispBus implements SocketManager.SocketListener {
    /**
     * Listener to receive callbacks from a {@link CrispBus}.
     */
    public interface Listener {
        /**
         * Called when settings are applied to the crispBus.
         * @param event Settings event.
         */
        void onSettingsChanged(@NonNull SettingsEvent event);

        /**
         * Called when the session is joined or updated.
         * @param event Session joined event.
         */
        void onSessionChanged(@NonNull SessionJoinedEvent event);

        /**
         * Called when the helpdesk search is to be opened.
         */
        void onHelpdeskSearchRequested();

        /**
         * Called when a message is added.
         * @param message The added message.
         */
        void onMessageAdded(@NonNull Message message);

        /**
         * Called with a pending message that was not confirmed in time.
         * @param message The pending message.
         */
        void onMessageFailed(@NonNull Message message);

        /**
         * Called when a message is changed.
         * @param message The changed message.
         */
        void onMessageChanged(@NonNull Message message);

        /**
         * Called when messages become acknowledged (read).
         * @param messages The fingerprints of read messages.
         */
        void onMessagesAcknowledged(@NonNull List<Long> messages);

        /**
         * Called when a message or event is received.
         * @param message The received message.
         */
        void onMessageReceived(@NonNull Message message);

        /**
         * Called when the content of a message is updated from the server.
         * @param message The updated message.
         */
        void onMessageContentUpdated(@NonNull Message message);

        /**
         * Called when a cached message is removed.
         * @param message The removed message.
         */
        void onMessageRemoved(@NonNull Message message);

        /**
         * Called when animations are listed.
         * @param event The event with animations metadata.
         */
        void onAnimationsListed(@NonNull MediaAnimationsEvent event);

        /**
         * Called when articles are searched.
         * @param event The event with searched articles metadata.
         */
        void onArticlesSearched(@NonNull ArticleSearchEvent event);

        /**
         * Called when articles are suggested.
         * @param event The event with suggested articles metadata.
         */
        void onArticlesSuggested(@NonNull ArticleSuggestEvent event);

        /**
         * Called on error.
         * @param error Execution error.
         */
        void onError(@NonNull Throwable error);

        /**
         * Called when the bus is started.
         */
        void onStarted();

        /**
         * Called when the bus is stopped.
         */
        void onStopped();

        /**
         * Called when a request for user data is posted.
         * @param type Contact type.
         */
        void onRequestedDataType(ChatEvent.ContactType type);

        /**
         * Called when the media selection panel is to be shown or hidden.
         * @param shown Whether the panel is to be shown.
         */
        void onMediaSelectionShown(boolean shown);

        /**
         * Called when the user picks a smiley.
         * @param smiley Picked smiley.
         */
        void onSmileySelected(Smiley smiley);

        /**
         * Called when an animation is sent to the server.
         * @param animation Animation selected.
         */
        void onAnimationSent(Animation animation);

        /**
         * Called when the gallery is to be opened on a long-pressed image.
         * @param image The image message content.
         */
        void onGalleryRequested(@NonNull UserIdentity image);

        /**
         * Called when the gallery is to be closed.
         */
        void onGalleryCloseRequested();
    }

    /**
     * Tag for logging.
     */
    private static final String TAG = "CrispBus";

    /**
     * Singleton instance.
     */
    private static CrispBus instance;

    /**
     * Registered {@link CrispBus.Listener} objects
     */
    private final CopyOnWriteArrayList<ComparableWeakReference<Listener>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Period between stale checks, and also the delay before the first check.
     */
    private static final int CHECK_INTERVAL_MS = 5000;
    /**
     * Age in milliseconds after which a pending message is reported as failed.
     */
    private static final int STALE_TIMEOUT_MS = 30000;
    private TimerTask staleTask;
    /**
     * A java.util.Timer starts its own non-daemon thread when created, here together with the
     * singleton.
     */
    private final Timer timer = new Timer();

    /**
     * Data cache reference.
     */
    private final DataCache storage = DataCache.getInstance();

    /**
     * @return Returns the singleton instance of this class.
     */
    @NonNull
    public static CrispBus getInstance() {
        // Created lazily on the first call. The instance is never replaced afterwards, so all
        // callers share one listener list and one timer.
        if (instance == null) {
            instance = new CrispBus();
        }
        return instance;
    }

    /**
     * Starts the periodic check for pending messages that were not confirmed in time.
     */
    private void startStaleTimer() {
        // Guards against scheduling a second task while one is active, so repeated sends share one
        // periodic check. A new TimerTask is built on each restart because a cancelled TimerTask
        // cannot be scheduled again.
        if (staleTask == null) {
            staleTask = new TimerTask() {
                @Override
                public void run() {
                    Date now = new Date();
                    // This runs on the Timer's own background thread, not the Android main thread.
                    // So onMessageFailed reaches listeners from that thread, and the cache and
                    // listener list are read from it too.
                    for (Message message : storage.getPendingMessages()) {
                        // A pending message fails only once its age is strictly above
                        // STALE_TIMEOUT_MS at a check. Checks run every CHECK_INTERVAL_MS, so a
                        // message sent at 0 ms is still kept at the 30000 ms check (30000 is not >
                        // 30000) and is failed at the 35000 ms check. The delay from send to
                        // failure therefore ranges from just over 30 s to 35 s.
                        if (now.getTime() - message.getSendDate().getTime() > STALE_TIMEOUT_MS) {
                            Message fail = storage.acknowledgeMessage(message, false);
                            notifyMessageFailed(fail);
                        }
                    }
                }
            };
            timer.schedule(staleTask, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS);
        }
    }

    private void stopStaleTimer() {
        if (staleTask != null) {
            staleTask.cancel();
            // Clearing the field is what lets the next startStaleTimer call create and schedule a
            // fresh task. Cancelling only stops this task; the Timer and its thread stay alive for
            // reuse.
            staleTask = null;
        }
    }

    /**
     * Removes all listeners that are no longer reachable.
     */
    private void purgeListeners() {
        // Weak references let listeners be garbage collected without calling removeListener. Such
        // cleared entries are dropped here, and only before a dispatch.
        // Listeners are added and removed on the main thread while socket and timer threads
        // dispatch, so the list is copied on write and each dispatch walks a snapshot.
        listeners.removeIf(listener -> listener.get() == null);
    }

    /**
     * Notifies all registered {@link Listener} objects that
     * the relay service has started.
     */
    private void notifyStarted() {
        // Purging first means the loop below dereferences only entries that were live when the
        // purge ran.
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onStarted();
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that
     * the relay service has stopped.
     */
    private void notifyStopped() {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onStopped();
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that
     * the configuration of the client has changed.
     * @param event The related settings event.
     */
    private void notifySettingsChanged(SettingsEvent event) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onSettingsChanged(event);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that
     * the session has changed.
     * @param event The related session joined event.
     */
    private void notifySessionChanged(SessionJoinedEvent event) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onSessionChanged(event);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that
     * the helpdesk search is to be opened.
     */
    private void notifyHelpdeskSearchRequested() {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onHelpdeskSearchRequested();
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that a message is added.
     * @param message The added message.
     */
    private void notifyMessageAdded(Message message) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onMessageAdded(message);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that
     * a pending message was not confirmed in time.
     * @param message The pending message.
     */
    private void notifyMessageFailed(Message message) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onMessageFailed(message);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that
     * a message is changed.
     * @param message The changed message.
     */
    private void notifyMessageChanged(Message message) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onMessageChanged(message);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that messages
     * in a list have been read.
     * @param messages List of read message fingerprints.
     */
    private void notifyMessagesAcknowledged(List<Long> messages) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onMessagesAcknowledged(messages);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that a message is received.
     * @param message The received message.
     */
    private void notifyMessageReceived(Message message) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onMessageReceived(message);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that the content
     * of a message was updated from the server.
     * @param message The updated message.
     */
    private void notifyMessageContentUpdated(Message message) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onMessageContentUpdated(message);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that a cached message is removed.
     * @param message The removed message.
     */
    private void notifyMessageRemoved(Message message) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onMessageRemoved(message);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that animations are listed.
     * @param event The event with animations metadata.
     */
    private void notifyAnimationsListed(MediaAnimationsEvent event) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onAnimationsListed(event);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that articles are searched.
     * @param event The event with articles metadata.
     */
    private void notifyArticlesSearched(ArticleSearchEvent event) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onArticlesSearched(event);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that articles are suggested.
     * @param event The event with articles metadata.
     */
    private void notifyArticlesSuggested(ArticleSuggestEvent event) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onArticlesSuggested(event);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects
     * of an error in the relay service.
     * @param error Execution error.
     */
    private void notifyError(Throwable error) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onError(error);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that user data of the given type is requested.
     * @param type Requested data type.
     */
    private void notifyRequestedDataType(ChatEvent.ContactType type) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onRequestedDataType(type);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that the media selection panel
     * is to be shown or hidden.
     * @param shown Whether the panel is to be shown.
     */
    private void notifyMediaSelectionShown(boolean shown) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onMediaSelectionShown(shown);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that user picked a smiley.
     * @param smiley Picked smiley.
     */
    private void notifySmileySelected(Smiley smiley) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onSmileySelected(smiley);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that an animation was sent to the server.
     * @param animation Selected animation message.
     */
    private void notifyAnimationSent(Animation animation) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onAnimationSent(animation);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that the gallery is to be opened.
     * @param image The long-pressed image message content.
     */
    private void notifyGalleryRequested(@NonNull UserIdentity image) {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onGalleryRequested(image);
        }
    }

    /**
     * Notifies all registered {@link Listener} objects that the gallery is to be closed.
     */
    private void notifyGalleryCloseRequested() {
        this.purgeListeners();
        for (WeakReference<Listener> listenerReference : listeners) {
            Listener listener = listenerReference.get();
            listener.onGalleryCloseRequested();
        }
    }

    /**
     * Asks the listeners to open the helpdesk search.
     */
    public final void openHelpdeskSearch() {
        this.notifyHelpdeskSearchRequested();
    }

    /**
     * Triggers compose send (start / stop) event.
     * @param text Compose text.
     * @param isTyping Used to determine if compose send event should send
     *                     a compose:start (true) or compose:stop (false) event.
     */
    public final void setTyping(@Nullable String text, boolean isTyping) {
        ComposeSend.ComposeType type;
        // true maps to a compose start event and false to a compose stop; the text is sent
        // unchanged in both cases.
        if (isTyping) {
            type = ComposeSend.ComposeType.START;
        } else {
            type = ComposeSend.ComposeType.STOP;
        }
        SocketManager.getInstance().sendAction(new ComposeSend(text, type));
    }

    /**
     * Sends a message. The message is first added to the data cache, then sent.
     * @param message Message to send.
     * @return Were the operations performed successfully.
     */
    public final boolean sendMessage(@NonNull Message message) {
        DataCache storage = DataCache.getInstance();
        SessionJoinedEvent session = storage.getSession();
        // Nothing is sent or notified unless there is a session and the cache accepted the
        // message.
        if (session == null || !storage.addMessage(message)) {
            return false;
        }

        // The timer is started before the action is sent, so the new pending message is already
        // covered by the stale check.
        this.startStaleTimer();
        SocketManager.getInstance().sendAction(MessageSend.fromMessage(message, session.getSessionId()));
        this.notifyMessageAdded(message);
        return true;
    }

    /**
     * Updates a message. The message is first updated in the cache, then send to the server.
     * @param fingerprint Message fingerprint.
     * @param content Message content.
     * @return Were the operations performed successfully.
     */
    public final boolean updateMessage(long fingerprint, MessageContent content) {
        return this.updateMessage(fingerprint, content, true);
    }

    /**
     * Updates a message. The message is first updated in the cache, then optionally send to the server.
     * @param fingerprint Message fingerprint.
     * @param content Message content.
     * @param isPending Whether the message is marked pending and sent to the server, or only updated in the cache.
     * @return Were the operations performed successfully.
     */
    public final boolean updateMessage(long fingerprint, MessageContent content, boolean isPending) {
        DataCache storage = DataCache.getInstance();
        Message message = storage.findMessage(fingerprint);
        // The new content must be of the exact same class as the current content. Otherwise the
        // call returns false and the cache is untouched.
        if (message == null || !message.getContent().getClass().equals(content.getClass())) {
            return false;
        }

        message.setContent(content);
        // A pending update resets the send date, so the stale check measures its age from this
        // update, not from the original send.
        if (isPending) {
            message.setPending(true);
            message.setSendDate(new Date());
        }

        // The third argument follows isPending, so a cache-only update does not register a pending
        // message, start the timer, or contact the server.
        if (storage.updateMessage(message, false, isPending)) {
            if (isPending) {
                this.startStaleTimer();
                SocketManager.getInstance().sendAction(new MessageUpdate(fingerprint, content));
            }
            return true;
        }
        return false;
    }

    /**
     * Acknowledges a message read.
     * @param message Message acknowledged.
     * @return Were the operations performed successfully.
     */
    public final boolean acknowledgeMessage(@NonNull Message message) {
        DataCache storage = DataCache.getInstance();
        // The read acknowledgement is sent to the server only when the cache reports the message
        // as marked read.
        boolean listedAsRead = storage.markMessagesRead(Collections.singletonList(message.getFingerprint()));
        if (!listedAsRead) {
            return false;
        }

        SocketManager.getInstance().sendAction(new MessageAcknowledgeRead(message));
        return true;
    }

    /**
     * Submits a message. The message is marked pending and replaced in the data cache,
     * then sent.
     * @param message Message to send.
     * @return Were the operations performed successfully.
     */
    public final boolean submitMessage(@NonNull Message message) {
        DataCache storage = DataCache.getInstance();
        SessionJoinedEvent session = storage.getSession();
        // Pending state and send date are set on the passed object before the session and cache
        // checks, so they stay set even when this returns false.
        message.setPending(true);
        message.setSendDate(new Date());
        if (session == null || !storage.replaceMessage(message, false)) {
            return false;
        }

        this.startStaleTimer();
        SocketManager.getInstance().sendAction(MessageSend.fromMessage(message, session.getSessionId()));
        this.notifyMessageAdded(message);
        return true;
    }

    /**
     * Sends the email of the user. Removes related cached message if set successfully.
     * @param email User email.
     * @return Was the operation performed successfully.
     */
    public final boolean setUserEmail(@NonNull String email) {
        DataCache storage = DataCache.getInstance();
        SessionJoinedEvent session = storage.getSession();
        // Setting the email requires both a session and the -10002L placeholder; without either,
        // nothing changes. The server action is sent last, only after the cache has removed the
        // placeholder and saved the session.
        Message placeholder = storage.findMessage(DeviceInfo.contactRequestMessageId);
        if (session == null || placeholder == null) {
            return false;
        }

        session.setEmail(email);
        // Because of the short-circuit &&, the session is saved only if the placeholder was
        // removed.
        boolean update = storage.removeMessage(DeviceInfo.contactRequestMessageId) && storage.saveSession(session);
        if (!update) {
            return false;
        }

        this.notifySessionChanged(session);
        this.notifyMessageRemoved(placeholder);

        SocketManager.getInstance().sendAction(new SessionSetEmail(email));
        return true;
    }

    /**
     * Sends the phone number of the user. Removes related cached message if set successfully.
     * @param phone User phone number.
     * @return Was the operation performed successfully.
     */
    public final boolean setUserPhone(@NonNull String phone) {
        DataCache storage = DataCache.getInstance();
        SessionJoinedEvent session = storage.getSession();
        // Same preconditions and ordering as setUserEmail: session and -10002L placeholder
        // required, cache updated first, server action sent last.
        Message placeholder = storage.findMessage(DeviceInfo.contactRequestMessageId);
        if (session == null || placeholder == null) {
            return false;
        }

        session.setPhone(phone);
        boolean update = storage.removeMessage(DeviceInfo.contactRequestMessageId) && storage.saveSession(session);
        if (!update) {
            return false;
        }

        this.notifySessionChanged(session);
        this.notifyMessageRemoved(placeholder);

        SocketManager.getInstance().sendAction(new SessionSetPhone(phone));
        return true;
    }

    /**
     * Notifies listeners of the UI that a certain type of data should be added by the user.
     *
     * @param type Requested data type.
     */
    public final void requestDataType(ChatEvent.ContactType type) {
        this.notifyRequestedDataType(type);
    }

    /**
     * Triggers an automated message that will cause the UI to request user data.
     */
    public final void requestUserData() {
        DataCache storage = DataCache.getInstance();
        Message message = storage.findMessage(DeviceInfo.contactRequestMessageId);
        // The first call only creates the placeholder and returns. A call made while the
        // placeholder is cached asks the UI for data instead.
        if (message == null) {
            // Add placeholder to the cache for later replacement.
            message = Message.createContactRequest(new Date());
            if (message != null && storage.addMessage(message)) {
                this.notifyMessageReceived(message);
            }
            return;
        }
        // Trigger user data listening.
        SettingsEvent settings = storage.getSettings();
        if (settings == null) {
            return;
        }
        EnumSet<ChatEvent.ContactType> contactTypes = settings.settings.getContactTypes();
        // Email is preferred when both contact types are enabled. If neither is in the set, no
        // request is made.
        if (contactTypes.contains(ChatEvent.ContactType.EMAIL)) {
            this.notifyRequestedDataType(ChatEvent.ContactType.EMAIL);
        } else if (contactTypes.contains(ChatEvent.ContactType.PHONE)) {
            this.notifyRequestedDataType(ChatEvent.ContactType.PHONE);
        }
    }

    /**
     * Sends article search requests for the given query.
     * @param query The searched query.
     */
    public final void searchArticles(@NonNull String query) {
        ArticleSearch search = new ArticleSearch(query);
        SocketManager.getInstance().sendAction(search);
        // The search request is always sent, even for an empty query. Suggestions are requested
        // only for queries of 2 or more characters: "a" sends one action, "ab" sends two.
        if (query.length() > 1) {
            ArticleSuggest suggest = new ArticleSuggest(query);
            SocketManager.getInstance().sendAction(suggest);
        }
    }

    /**
     * Asks the listeners to show or hide the media selection panel.
     * @param shown Whether the panel is to be shown.
     */
    public final void setMediaSelectionShown(boolean shown) {
        this.notifyMediaSelectionShown(shown);
    }

    /**
     * Method used when a smiley is picked by the user.
     * @param smiley Picked smiley.
     */
    public final void selectSmiley(Smiley smiley) {
        this.notifySmileySelected(smiley);
    }

    /**
     * Clears the image loader and requests animations matching the query.
     * @param query Search query.
     */
    public final void listAnimations(@NonNull String query) {
        // The image loader is cleared before the new animation list is requested.
        ImageLoader.getInstance().clear();
        AnimationList action = new AnimationList(query);
        SocketManager.getInstance().sendAction(action);
    }

    /**
     * Sends an animation.
     * @param animation Selected animation.
     * @return Were the operations performed successfully.
     */
    public final boolean sendAnimation(Animation animation) {
        // Listeners are notified before the message is built and sent, so they hear of the
        // animation even when sendMessage returns false.
        this.notifyAnimationSent(animation);
        Message message = Message.fromAnimation(animation);
        return this.sendMessage(message);
    }

    /**
     * Asks the listeners to open the gallery on a long-pressed image.
     * @param image The image message content.
     */
    public final void openGallery(@NonNull UserIdentity image) {
        this.notifyGalleryRequested(image);
    }

    /**
     * Asks the listeners to close the gallery.
     */
    public final void closeGallery() {
        this.notifyGalleryCloseRequested();
    }

    @Override
    public void onAction(@NonNull ErrorEvent action) {
        DataCache storage = DataCache.getInstance();

        Message message;
        Message placeholder;
        // Event names not listed here are ignored without a callback.
        switch (action.getEventName()) {
            case "settings":
                this.notifySettingsChanged((SettingsEvent) action);
                return;
            case "session:joined":
                this.notifySessionChanged((SessionJoinedEvent) action);
                // A session with an empty cache gets only the welcome message, dated
                // DeviceInfo.minDate. With existing messages, a contact request is added only if
                // there are unread messages and none is already cached under -10002L.
                if (storage.getMessages().isEmpty()) {
                    message = Message.createWelcome(DeviceInfo.minDate);
                    if (storage.addMessage(message)) {
                        this.notifyMessageReceived(message);
                    }
                } else {
                    if (!storage.hasUnreadMessages()) {
                        return;
                    }
                    if (storage.findMessage(DeviceInfo.contactRequestMessageId) == null) {
                        // Add placeholder to the cache for later replacement.
                        message = Message.createContactRequest(new Date());
                        if (message != null && storage.addMessage(message)) {
                            this.notifyMessageReceived(message);
                        }
                    }
                }
                return;
            case "website:users:available":
                SessionJoinedEvent sessionEvent = storage.getSession();
                // Availability updates are dropped when there is no session. The last-available
                // time is stamped with the local clock, not taken from the event.
                if (sessionEvent != null) {
                    WebsiteUsersAvailableEvent usersAvailableEvent = (WebsiteUsersAvailableEvent) action;
                    sessionEvent.setUsersAvailable(usersAvailableEvent.getAvailable());
                    sessionEvent.setLastAvailable(new Date());
                    boolean update = storage.saveSession(sessionEvent);
                    if (update) {
                        this.notifySessionChanged(sessionEvent);
                    }
                }
                return;
            case "message:received":
                message = ((MessageReceivedEvent) action).toMessage();
                // The pending acknowledgement goes out for every received message, including ones
                // addMessage rejects. The delivered acknowledgement and the listener callback
                // happen only when the message is actually added.
                SocketManager.getInstance().sendAction(new MessageAcknowledgePending(message));
                if (storage.addMessage(message)) {
                    this.notifyMessageReceived(message);
                    SocketManager.getInstance().sendAction(new MessageAcknowledgeDelivered(message));
                }
                return;
            case "message:sent":
                // The cache decides whether the sent message matches a pending one. A null result
                // skips the listener callbacks and the contact request below.
                message = storage.acknowledgeMessage(((MessageSentEvent) action).toMessage(), true);
                if (message != null) {
                    this.notifyMessageChanged(message);
                    if (storage.findMessage(DeviceInfo.contactRequestMessageId) == null) {
                        // The contact request is dated 1 ms after the confirmed message. For
                        // example, a message timestamp of 1700 ms gives a request at 1701 ms,
                        // which places it right after that message in time.
                        Date now = new Date(message.getTimestamp().getTime() + 1);
                        placeholder = Message.createContactRequest(now);
                        if (placeholder != null && storage.addMessage(placeholder)) {
                            this.notifyMessageReceived(placeholder);
                        }
                    }
                }
                // The periodic check is stopped only when no pending message is left. Otherwise it
                // keeps polling for the remaining ones. This check also runs when
                // acknowledgeMessage returned null.
                if (this.storage.getPendingMessages().isEmpty()) {
                    this.stopStaleTimer();
                }
                return;
            case "message:updated":
                MessageUpdatedEvent messageUpdatedEvent = (MessageUpdatedEvent) action;
                long fingerprint = messageUpdatedEvent.getFingerprint();
                message = storage.findMessage(fingerprint);
                if (message == null) {
                    return;
                }
                // When the updated fingerprint is still pending locally, the event counts as
                // server confirmation of a local edit. The message is acknowledged, and the
                // event's content is not applied.
                if (storage.isPendingMessage(fingerprint)) {
                    placeholder = storage.acknowledgeMessage(message, true);
                    if (placeholder != null) {
                        this.notifyMessageChanged(placeholder);
                    }
                    if (this.storage.getPendingMessages().isEmpty()) {
                        this.stopStaleTimer();
                    }
                    return;
                }
                MessageContent content = messageUpdatedEvent.getContent();
                // Only apply content of the same message type.
                if (Message.MessageType.CLASS_TO_TYPE.get(content.getClass()) != message.getType()) {
                    return;
                }
                message.setContent(content);
                if (storage.updateMessage(message, false, false)) {
                    this.notifyMessageContentUpdated(message);
                }
                return;
            case "message:compose:received":
                MessageComposeEvent messageComposeEvent = (MessageComposeEvent) action;
                MessageComposeEvent.ComposeType composeType = messageComposeEvent.getType();
                switch (composeType) {
                    case START:
                        // START adds the compose placeholder at most once, keyed by -10003L. STOP
                        // removes it and reports it through onMessageRemoved. A STOP with no
                        // placeholder cached does nothing.
                        if (!this.storage.hasMessageId(DeviceInfo.composeMessageId)) {
                            placeholder = Message.createComposePlaceholder();
                            if (this.storage.addMessage(placeholder)) {
                                this.notifyMessageReceived(placeholder);
                            }
                        }
                        break;
                    case STOP:
                        placeholder = this.storage.findMessage(DeviceInfo.composeMessageId);
                        // Remove the compose placeholder from the cache.
                        if (placeholder == null || !this.storage.removeMessage(DeviceInfo.composeMessageId)) {
                            return;
                        }
                        this.notifyMessageRemoved(placeholder);
                        break;
                }
                return;
            case "message:acknowledge:read:send":
                List<Long> requestedMessages = ((AcknowledgeReadEvent) action).getFingerprints();
                boolean markedRead = storage.markMessagesRead(requestedMessages);
                // Listeners receive the full requested fingerprint list, not a filtered subset,
                // whenever the cache reports a change.
                if (markedRead) {
                    this.notifyMessagesAcknowledged(requestedMessages);
                }
                return;
            case "media:animation:listed":
                this.notifyAnimationsListed((MediaAnimationsEvent) action);
                return;
            case "helpdesk:article:searched":
                this.notifyArticlesSearched((ArticleSearchEvent) action);
                return;
            case "helpdesk:article:suggested":
                this.notifyArticlesSuggested((ArticleSuggestEvent) action);
        }
    }

    @Override
    public void onError(@NonNull Throwable error) {
        // Only an InvalidEmailException with exactly this message is handled here. It is not
        // forwarded to onError; instead the session is marked online and re-broadcast. Every other
        // error goes to listeners unchanged.
        if (error instanceof InvalidEmailException && "email:invalid_format".equals(error.getMessage())) {
            DataCache storage = DataCache.getInstance();
            SessionJoinedEvent session = storage.getSession();
            if (session != null) {
                session.setOnlineState(true);
                boolean update = storage.saveSession(session);
                if (update) {
                    this.notifySessionChanged(session);
                }
            }
        } else {
            this.notifyError(error);
        }
    }

    @Override
    public void onConnected() {
        this.notifyStarted();
    }

    @Override
    public void onDisconnected() {
        this.notifyStopped();
    }

    /**
     * Adds a listener of the relay service.
     * @param listener {@link CrispBus.Listener} object to add.
     */
    public final void addListener(@NonNull Listener listener) {
        ComparableWeakReference<Listener> reference = new ComparableWeakReference<>(listener);
        // A second registration that ComparableWeakReference equality treats as the same listener
        // is ignored.
        if (listeners.contains(reference)) {
            return;
        }
        listeners.add(reference);
        int size = listeners.size();
        Log.d(TAG, "Adding listener. Number of listeners is " + size + '.');
        // The bus subscribes to SocketManager only when the list goes from empty to one entry, so
        // socket events are received only while at least one listener is registered.
        if (size == 1) {
            SocketManager.getInstance().addListener(this);
        }
    }

    /**
     * Removes a listener of the relay service.
     * @param listener {@link CrispBus.Listener} object to remove.
     */
    public final void removeListener(@NonNull Listener listener) {
        ComparableWeakReference<Listener> reference = new ComparableWeakReference<>(listener);
        // Removing a listener that is not registered leaves the list unchanged. The socket
        // subscription is still dropped if the list ends up empty.
        listeners.remove(reference);
        int size = listeners.size();
        Log.d(TAG, "Removing listener. Number of listeners is " + size + '.');
        if (listeners.isEmpty()) {
            SocketManager.getInstance().removeListener(this);
        }
    }
}
