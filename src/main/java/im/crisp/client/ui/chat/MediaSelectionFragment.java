/*
 * Shows a panel for choosing smileys or GIFs. Two checkboxes act as tabs, switching between a
 * SmileysFragment and a GifsFragment that sit in two placeholders. selectedTab is the state the
 * tabs follow: the checkbox listeners and the animation-sent bus event set it and then call
 * updateTabs, which syncs both checkboxes and the placeholder visibility. applyTheme colours the
 * separator and tab backgrounds from the theme and runs again when settings change. Tapping the
 * background asks the bus to hide the panel.
 */
package im.crisp.client.ui.chat;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import im.crisp.client.ui.util.BorderDrawable;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.Smiley;
import im.crisp.client.ui.util.ThemeUtils;

import java.util.List;

public final class MediaSelectionFragment extends Fragment
{
    /**
     * Area around the tabs; a tap on it hides the media selection through the bus.
     */
    private FrameLayout background;
    private View separator;
    /**
     * Two checkboxes used as mutually exclusive tabs; after updateTabs, exactly one of them is
     * checked.
     */
    private AppCompatCheckBox smileysCheckBox;
    private AppCompatCheckBox gifsCheckBox;
    /**
     * Containers for the two child fragments; updateTabs shows only the one that matches
     * selectedTab.
     */
    private FrameLayout smileysPlaceholder;
    private FrameLayout gifsPlaceholder;

    /* Inner data classes */

    /* @see MediaSelectionFragment#updateTabs() */
    enum Tab
    {
        SMILEYS,
        GIFS
    }

    /* Class variables */

    private Tab selectedTab = Tab.SMILEYS;

    /* Class methods */

    /**
     * Appends children fragments to the main fragment.
     */
    private void addChildFragments()
    {
        // commit() schedules the transaction, so both children are attached together after
        // onCreateView returns rather than immediately. The placeholder ids must exist in the
        // inflated layout.
        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        /* Smileys Fragment. */
        final SmileysFragment smileysFragment = new SmileysFragment();
        transaction.add(
                R.id.fragment_smileys_placeholder,
                smileysFragment
        );
        /* GIFs Fragment. */
        final GifsFragment gifsFragment = new GifsFragment();
        transaction.add(
                R.id.fragment_gifs_placeholder,
                gifsFragment
        );
        transaction.commit();
    }

    /**
     * Apply regular colors and theme to the layout.
     */
    private void applyTheme()
    {
        // Backgrounds and tints are rebuilt from the current theme colour on each call, so running
        // it again after a settings change replaces the old ones.
        final ThemeUtils.ThemeColor color = ThemeUtils.ThemeColor.getThemeColor();
        final int regularColor = color.getRegular();
        final int whiteColor =
                getResources().getColor(R.color.white_regular);
        separator.setBackgroundColor(color.getShade600());
        // Each tab receives its own BorderDrawable instance, built from the white colour and 2 dp
        // converted to pixels.
        smileysCheckBox.setBackgroundDrawable(
                new BorderDrawable(whiteColor,
                        DeviceInfo.dpToPx(2))
        );
        gifsCheckBox.setBackgroundDrawable(
                new BorderDrawable(whiteColor,
                        DeviceInfo.dpToPx(2))
        );
        /* Checked tabs are tinted with the theme color, the others in white. */
        final ColorStateList colorStateList =
                new ColorStateList(new int[][] {
                        new int[] {
                                android.R.attr.state_checked
                        },
                        new int[] {} // Default
                }, new int[] {
                        regularColor,
                        whiteColor
                });
        // A ColorStateList is matched in order, and the empty state set matches everything. The
        // checked entry must therefore come first, or both tabs would always be white.
        ViewCompat.setBackgroundTintList(smileysCheckBox, colorStateList);
        ViewCompat.setBackgroundTintList(gifsCheckBox, colorStateList);
    }

    /* Smileys and GIFs' buttons */

    /**
     * Bind the click listener to the views inside the container.
     */
    private void bindListeners()
    {
        // Hiding is sent as a bus event rather than done on the view directly, so the change
        // reaches the bus's listeners.
        background.setOnClickListener((view) ->
                CrispBus.getInstance().setMediaSelectionShown(false));
        // Only the checked transition acts; the uncheck that updateTabs causes on the other box is
        // ignored. selectedTab must be set before updateTabs, because updateTabs reads it.
        smileysCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                selectedTab = Tab.SMILEYS;
                updateTabs();
            }
        });
        gifsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                selectedTab = Tab.GIFS;
                updateTabs();
            }
        });
    }

    /**
     * Update the active tabs and present the fragment.
     */
    private void updateTabs()
    {
        // setChecked calls the listener only when the state changes. So the re-entrant updateTabs
        // call from the newly checked box finds both boxes already set and stops after one level.
        // The other box is unchecked first, and its false callback does nothing.
        switch (selectedTab)
        {
            case SMILEYS:
                gifsCheckBox.setChecked(false);
                smileysCheckBox.setChecked(true);
                gifsPlaceholder.setVisibility(View.GONE);
                smileysPlaceholder.setVisibility(View.VISIBLE);
                break;

            case GIFS:
                smileysCheckBox.setChecked(false);
                gifsCheckBox.setChecked(true);
                smileysPlaceholder.setVisibility(View.GONE);
                gifsPlaceholder.setVisibility(View.VISIBLE);
                break;
        }

    }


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
        public void onError(@NonNull Throwable error) {}

        @Override
        public void onSettingsChanged(@NonNull SettingsEvent event)
        {
            final Activity activity;
            if ((activity = getActivity()) != null)
            {
                // New settings may carry new theme colours, so borders and tints are rebuilt
                // on the UI thread.
                activity.runOnUiThread(() -> applyTheme());
            }
        }

        @Override
        public void onRequestedDataType(@NonNull ChatEvent.ContactType contactType) {}

        @Override
        public void onMessageAdded(@NonNull Message message) {}

        @Override
        public void onMessageFailed(@NonNull Message message) {}

        @Override
        public void onMessageChanged(@NonNull Message message) {}

        @Override
        public void onMessagesAcknowledged(@NonNull List<Long> identifiers) {}

        @Override
        public void onMessageReceived(@NonNull Message message) {}

        @Override
        public void onMessageContentUpdated(@NonNull Message message) {}

        @Override
        public void onMessageRemoved(@NonNull Message message) {}

        @Override
        public void onHelpdeskSearchRequested() {}

        @Override
        public void onSmileySelected(@Nullable Smiley smiley) {}

        @Override
        public void onAnimationsListed(@NonNull MediaAnimationsEvent event) {}

        @Override
        public void onAnimationSent(@Nullable final Animation animation)
        {
            // Sending an animation always returns the picker to the smileys tab.
            selectedTab = Tab.SMILEYS;
            updateTabs();
        }

        @Override
        public void onSessionChanged(@NonNull SessionJoinedEvent event) {}

        @Override
        public void onArticlesSearched(@NonNull ArticleSearchEvent event) {}

        @Override
        public void onArticlesSuggested(@NonNull ArticleSuggestEvent event) {}

        @Override
        public void onGalleryRequested(@NonNull im.crisp.client.internal.data.content.UserIdentity image) {}

        @Override
        public void onGalleryCloseRequested() {}

        @Override
        public void onMediaSelectionShown(boolean shown) {}
    };

    /* Life cycle methods */

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_media_selection,
                container, false);
        background = root.findViewById(R.id.background_media_selection);
        separator = root.findViewById(R.id.separator_media_selection);
        smileysCheckBox = root.findViewById(R.id.checkbox_smileys);
        gifsCheckBox = root.findViewById(R.id.checkbox_gifs);
        smileysPlaceholder = root.findViewById(R.id.fragment_smileys_placeholder);
        gifsPlaceholder = root.findViewById(R.id.fragment_gifs_placeholder);
        // On restore, the child fragment manager re-creates the children itself, so they are added
        // only on first creation to avoid duplicates.
        if (savedInstanceState == null)
        {
            addChildFragments();
        }
        // Order matters: view fields are assigned first, and tabs are synced before listeners are
        // bound, so the initial setChecked calls run with no listeners attached. selectedTab is
        // not saved, so a recreated fragment starts on SMILEYS.
        updateTabs();
        applyTheme();
        bindListeners();
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only while started, so settings and animation events that arrive while the
        // fragment is stopped are not applied.
        CrispBus.getInstance().addListener(listener);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        CrispBus.getInstance().removeListener(listener);
    }
}
