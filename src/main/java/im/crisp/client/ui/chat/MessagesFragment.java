/*
 * Shows the conversation's message list and applies chat events from the bus to its adapter. The
 * adapter is created in onAttach from the cache's messages-by-date list and set on each new
 * RecyclerView in onCreateView, so it survives view recreation. While the fragment is started,
 * each message event is posted to the UI thread and turned into the matching adapter call. Added
 * and received messages also scroll to the last item, and received ones are then acknowledged
 * through the bus. A requested contact type puts the identity row into a pending state and scrolls
 * to it.
 */
package im.crisp.client.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ChatEvent;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.bus.event.ArticleSearchEvent;
import im.crisp.client.bus.event.ArticleSuggestEvent;
import im.crisp.client.bus.event.MediaAnimationsEvent;
import im.crisp.client.bus.event.SessionJoinedEvent;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.cache.DataCache;
import im.crisp.client.chat.identity.MessageListAdapter;
import im.crisp.client.ui.util.Smiley;

import java.util.List;

public final class MessagesFragment extends Fragment
{
    private RecyclerView messagesList;
    /**
     * Created once per attach and kept across views, so events keep updating the same adapter
     * state.
     */
    private MessageListAdapter messagesAdapter;

    /**
     * Listens for events related to Chatbox connection and its state.
     */
    private final CrispBus.Listener listener = new CrispBus.Listener()
    {
        @Override
        public void onStarted() {}
        
        @Override
        public void onStopped() {}

        @Override
        public void onError(@NonNull final Throwable error) {}

        @Override
        public void onSettingsChanged(@NonNull final SettingsEvent event) {}

        @Override
        public void onRequestedDataType(@NonNull final ChatEvent.ContactType contactType)
        {
        	final Activity activity;
            if ((activity = getActivity()) != null)
            {
                activity.runOnUiThread(() ->
                {
                    // Nothing happens when the adapter reports NO_POSITION for the identity row.
                    // Otherwise the pending contact type is set before scrolling to that row.
                    final int index = messagesAdapter.getIdentityPosition();
                    if (index != RecyclerView.NO_POSITION)
                    {
                    	messagesAdapter.setPendingState(contactType);
                        messagesList.scrollToPosition(index);
                    }
                });
            }
        }

        @Override
        public void onMessageAdded(@NonNull final Message message)
        {
            final Activity activity;
            if ((activity = getActivity()) != null)
            {
                activity.runOnUiThread(() ->
                {
                    /* Present a message normally */
                	messagesAdapter.onMessageAdded(message);
                    scrollToBottom();
                });
            }
        }

        @Override
        public void onMessageFailed(@NonNull final Message message)
        {
            // A failure only changes a message's status, so unlike an addition no scroll is made.
            final Activity activity;
            if ((activity = getActivity()) != null)
            {
                activity.runOnUiThread(() ->
                	messagesAdapter.onMessageStatusChanged(message));
            }
        }

        @Override
        public void onMessageChanged(@NonNull final Message message)
        {
            final Activity activity;
            if ((activity = getActivity()) != null)
            {
                activity.runOnUiThread(() ->
                	messagesAdapter.onMessageUpdated(message));
            }
        }

        @Override
        public void onMessagesAcknowledged(@NonNull final List<Long> identifiers)
        {
            final Activity activity;
            if ((activity = getActivity()) != null)
            {
                activity.runOnUiThread(() ->
                	messagesAdapter.onMessageIdsChanged(identifiers));
            }
        }

        @Override
        public void onMessageReceived(@NonNull final Message message)
        {
            final Activity activity;
            if ((activity = getActivity()) != null)
            {
                activity.runOnUiThread(() ->
                {
                    // Handled like an added message, then acknowledged through the bus; the
                    // acknowledgement is sent only after the message has been handed to the
                    // adapter.
                    messagesAdapter.onMessageAdded(message);
                    
                    scrollToBottom();
                    CrispBus.getInstance().acknowledgeMessage(message);
                });
            }
        }

        @Override
        public void onMessageContentUpdated(@NonNull final Message message)
        {
            final Activity activity;
            if ((activity = getActivity()) != null)
            {
                activity.runOnUiThread(() ->
                	messagesAdapter.onMessageReplaced(message));
            }
        }

        @Override
        public void onMessageRemoved(@NonNull final Message message)
        {
        	final Activity activity;
            if ((activity = getActivity()) != null)
            {
                activity.runOnUiThread(() ->
                	messagesAdapter.onMessageRemoved(message));
            }
        }

        @Override
        public void onHelpdeskSearchRequested() {}

        @Override
        public void onSmileySelected(@Nullable final Smiley smiley) {}

        @Override
        public void onAnimationsListed(@NonNull final MediaAnimationsEvent event) {}

        @Override
        public void onAnimationSent(@Nullable final Animation animation) {}

        @Override
        public void onSessionChanged(@NonNull final SessionJoinedEvent event) {}

        @Override
        public void onArticlesSearched(@NonNull final ArticleSearchEvent event) {}

        @Override
        public void onArticlesSuggested(@NonNull final ArticleSuggestEvent event) {}

        @Override
        public void onGalleryRequested(@NonNull final im.crisp.client.internal.data.content.UserIdentity image) {}

        @Override
        public void onGalleryCloseRequested() {}

        @Override
        public void onMediaSelectionShown(final boolean shown) {}
    };
    
    /**
     * Scroll to the most recent message.
     */
    private void scrollToBottom()
    {
        // Targets the last adapter position; with an empty adapter that is -1, the value of
        // RecyclerView.NO_POSITION.
        messagesList.scrollToPosition(messagesAdapter.getItemCount() - 1);
    }

    /* Life cycle methods */

    @Override
    public void onAttach(@NonNull final Context context)
    {
        super.onAttach(context);
        // Built in onAttach, before any view exists, from the cache's messages-by-date list. Later
        // changes reach it only through the bus listener in this file.
        messagesAdapter = new MessageListAdapter(context,
            DataCache.getInstance().getMessagesByDate());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_messages,
                container, false);
        messagesList = root.findViewById(R.id.fragment_messages);
        messagesList.setAdapter(messagesAdapter);
        // Each newly created view starts at the last item.
        scrollToBottom();
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Events are received only between onStart and onStop; cache changes made while the
        // fragment is stopped are not pushed to this adapter by this fragment.
        CrispBus.getInstance().addListener(listener);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        CrispBus.getInstance().removeListener(listener);
    }
}
