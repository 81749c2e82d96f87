/*
 * Drives the chat's text input. Edits in the field become typing start and stop reports. The send
 * button, the IME send action or Enter send a message, and the smiley button toggles the media
 * panel. Typing state is the typing flag plus one delayed stopTyping task on a main-thread
 * Handler. Each edit cancels and reposts that task, so typing ends 5 seconds after the last
 * keystroke, on blank text, on send, or when the fragment stops. The bus listener is registered
 * only between onStart and onStop, and it moves to the UI thread before touching views.
 */
package im.crisp.client.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.bus.event.ArticleSearchEvent;
import im.crisp.client.bus.event.ArticleSuggestEvent;
import im.crisp.client.bus.event.MediaAnimationsEvent;
import im.crisp.client.bus.event.SessionJoinedEvent;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.internal.data.content.UserIdentity;
import im.crisp.client.internal.model.ChatEvent;
import im.crisp.client.ui.util.Smiley;
import im.crisp.client.ui.util.TextHelper;
import im.crisp.client.ui.util.ThemeUtils;

import java.util.List;

/**
 * Compose bar at the bottom of the chat: a smiley button that opens and closes the media panel, a
 * text field and a send button. Sending adds a user text message through
 * {@link CrispBus#sendMessage(Message)}; typing start/stop goes out through
 * {@link CrispBus#setTyping(String, boolean)}. A smiley picked in the media panel (the bus's
 * smiley selection notification) is inserted into the field at the cursor.
 */
public final class ComposeFragment extends Fragment
{
    /**
     * Typing is reported as stopped after this long without a keystroke.
     */
    private static final long TYPING_STOP_DELAY_MS = 5000;

    /**
     * Bound to the main looper, so the stop task runs on the UI thread, where the typing flag and
     * the views are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private AppCompatEditText field;
    private AppCompatButton sendButton;

    /**
     * True between a compose start and the matching compose stop.
     */
    private boolean typing = false;

    /**
     * One stored instance, so removeCallbacks can find and cancel exactly the Runnable that
     * postDelayed queued.
     */
    private final Runnable typingStopTask = this::stopTyping;

    public ComposeFragment() {}

    /* Class methods */

    /**
     * Sends the trimmed field text as a user text message, then clears the field. Blank input is
     * not sent.
     */
    private void send()
    {
        final Editable editable = field.getText();
        // Example: "  hi  " is sent as "hi". An empty or all-space field yields null, so nothing
        // is sent and the typing state is left as it is.
        final String text = TextHelper.trimToNull(editable == null ? "" : editable.toString());
        if (text == null)
        {
            return;
        }
        final Message message = Message.fromText(text);
        CrispBus.getInstance().sendMessage(message);
        // Clearing the field fires the text watcher with empty text, which sends the compose stop.
        field.setText("");
        // Called after setText, so typing ends even if the watcher already ended it. stopTyping
        // does nothing once the flag is false.
        stopTyping();
    }

    /**
     * Flips the media panel. The argument says whether the panel is wanted open: it is the
     * opposite of the panel's current visibility (MediaSelectionFragment passes false from its
     * background, which closes it). ChatFragment opens or closes the panel accordingly.
     */
    private void toggleMediaPanel()
    {
        CrispBus.getInstance().setMediaSelectionShown(!isMediaPanelShown());
    }

    private boolean isMediaPanelShown()
    {
        // Visibility is read from the parent's placeholder view. With no parent, no parent view or
        // no placeholder, the panel counts as hidden, so the toggle asks for it to open.
        final Fragment parent = getParentFragment();
        final View parentView = parent == null ? null : parent.getView();
        if (parentView == null)
        {
            return false;
        }
        final View panel = parentView.findViewById(R.id.fragment_media_selection_placeholder);
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Reports typing for non-blank text and schedules the stop; blank text stops typing at once.
     */
    private void onTextChanged(@NonNull String text)
    {
        // Cancelled first, so each keystroke restarts the countdown instead of stacking stop
        // tasks.
        handler.removeCallbacks(typingStopTask);
        final String excerpt = TextHelper.trimToNull(text);
        if (excerpt == null)
        {
            stopTyping();
            return;
        }
        // Only the first non-blank edit of a burst reports typing, with its excerpt. Later edits
        // only push back the stop.
        if (!typing)
        {
            typing = true;
            CrispBus.getInstance().setTyping(excerpt, true);
        }
        // Example: keystrokes at 0 s and 3 s leave one stop task, due at 8 s.
        handler.postDelayed(typingStopTask, TYPING_STOP_DELAY_MS);
    }

    private void stopTyping()
    {
        handler.removeCallbacks(typingStopTask);
        // The flag makes the watcher, send, onStop and the timer together send at most one stop
        // per start.
        if (typing)
        {
            typing = false;
            CrispBus.getInstance().setTyping(null, false);
        }
    }

    /**
     * Inserts the smiley's text at the cursor (replacing a selection). A space is added on a side
     * where the neighbouring character is not whitespace, so the smiley pattern matches.
     */
    private void insertSmiley(@NonNull Smiley smiley)
    {
        if (field == null)
        {
            return;
        }
        final Editable editable = field.getText();
        if (editable == null)
        {
            return;
        }
        int start = field.getSelectionStart();
        int end = field.getSelectionEnd();
        // A negative selection means there is no cursor, so the smiley goes at the end of the
        // text.
        if (start < 0 || end < 0)
        {
            start = end = editable.length();
        }
        // A backwards selection gives start after end. Swapping keeps the replace range ordered.
        if (start > end)
        {
            final int swap = start;
            start = end;
            end = swap;
        }
        final StringBuilder insert = new StringBuilder();
        // Example: text "ab" with the cursor after "b" gives start 2, which follows 'b', so a
        // space goes before the smiley. End 2 equals the length, so no space goes after.
        if (start > 0 && !Character.isWhitespace(editable.charAt(start - 1)))
        {
            insert.append(' ');
        }
        insert.append(smiley.toText());
        if (end < editable.length() && !Character.isWhitespace(editable.charAt(end)))
        {
            insert.append(' ');
        }
        editable.replace(start, end, insert);
        // The cursor lands just after the inserted text, trailing space included.
        field.setSelection(start + insert.length());
    }

    /**
     * Tints the send button with the theme colour.
     */
    private void applyTheme()
    {
        final ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        // A missing colour resource reads as 0 (transparent): the button keeps its colour then.
        final int color = themeColor == null ? 0 : themeColor.getRegular();
        // sendButton is null before onCreateView and after onDestroyView, when the settings
        // listener can still call this.
        if (sendButton != null && color != 0)
        {
            sendButton.setTextColor(color);
        }
    }

    /**
     * Listens for the smiley picked in the media panel and for settings (theme) changes.
     */
    private final CrispBus.Listener listener = new CrispBus.Listener()
    {
        @Override
        public void onStarted() {}

        @Override
        public void onStopped() {}

        @Override
        public void onError(@NonNull Throwable error) {}

        @Override
        public void onSettingsChanged(@NonNull SettingsEvent event)
        {
            final Activity activity;
            // getActivity is null once the fragment is detached, and the theme is then not
            // applied. runOnUiThread keeps the view access on the UI thread.
            if ((activity = getActivity()) != null)
            {
                activity.runOnUiThread(() -> applyTheme());
            }
        }

        @Override
        public void onSessionChanged(@NonNull SessionJoinedEvent event) {}

        @Override
        public void onHelpdeskSearchRequested() {}

        @Override
        public void onMessageAdded(@NonNull Message message) {}

        @Override
        public void onMessageFailed(@NonNull Message message) {}

        @Override
        public void onMessageChanged(@NonNull Message message) {}

        @Override
        public void onMessagesAcknowledged(@NonNull List<Long> messages) {}

        @Override
        public void onMessageReceived(@NonNull Message message) {}

        @Override
        public void onMessageContentUpdated(@NonNull Message message) {}

        @Override
        public void onMessageRemoved(@NonNull Message message) {}

        @Override
        public void onAnimationsListed(@NonNull MediaAnimationsEvent event) {}

        @Override
        public void onArticlesSearched(@NonNull ArticleSearchEvent event) {}

        @Override
        public void onArticlesSuggested(@NonNull ArticleSuggestEvent event) {}

        @Override
        public void onRequestedDataType(ChatEvent.ContactType type) {}

        @Override
        public void onMediaSelectionShown(boolean shown) {}

        @Override
        public void onSmileySelected(final Smiley smiley)
        {
            // A null smiley is dropped before any move to the UI thread.
            if (smiley == null)
            {
                return;
            }
            final Activity activity;
            if ((activity = getActivity()) != null)
            {
                // The posted task can run after onDestroyView, which is why insertSmiley checks
                // field again.
                activity.runOnUiThread(() -> insertSmiley(smiley));
            }
        }

        @Override
        public void onAnimationSent(Animation animation) {}

        @Override
        public void onGalleryRequested(@NonNull UserIdentity image) {}

        @Override
        public void onGalleryCloseRequested() {}
    };

    /* Life cycle methods */

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_compose, container, false);
        field = root.findViewById(R.id.field_compose);
        sendButton = root.findViewById(R.id.button_compose_send);
        final AppCompatImageButton smileysButton = root.findViewById(R.id.button_compose_smileys);

        sendButton.setOnClickListener(v -> send());
        smileysButton.setOnClickListener(v -> toggleMediaPanel());
        field.setOnEditorActionListener((v, actionId, event) ->
        {
            // A hardware Enter counts only on ACTION_DOWN, so the matching up event does not send
            // a second time.
            final boolean enter = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEND || enter)
            {
                send();
                // Returning true consumes the action, so the field does not also act on it.
                return true;
            }
            return false;
        });
        field.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Receives the whole text after every edit, including the empty text left by
                // send's setText.
                ComposeFragment.this.onTextChanged(s.toString());
            }
        });
        // Tinted at creation with the current theme. Later settings changes tint it again through
        // the listener.
        applyTheme();
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Added in onStart and removed in onStop, so smileys and settings are handled only while
        // the fragment is started.
        CrispBus.getInstance().addListener(listener);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        CrispBus.getInstance().removeListener(listener);
        // Leaving the screen ends any typing report and cancels the pending stop task.
        stopTyping();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cancels any pending stop without reporting, then drops the views so nothing holds the
        // destroyed layout.
        handler.removeCallbacks(typingStopTask);
        field = null;
        sendButton = null;
    }
}
