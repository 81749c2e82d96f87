/*
 * Hosts the chat screen. On first creation it adds the header, messages, media selection and
 * compose child fragments into their placeholders, then shows a loading dialog until the bus
 * reports the chat has started. Two listeners are registered in onStart and removed in onStop: one
 * for bus events and one for network events. They post every UI change through the activity's
 * runOnUiThread, so callbacks may come from any thread. The dead-session banner, the offline
 * banner and the contact alert are driven by those events and by DataCache. Showing a dialog
 * replaces any other under the shared tag, and a theme change after the first one recreates the
 * activity.
 */
package im.crisp.client.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.bus.SocketManager;
import im.crisp.client.internal.bus.network.NetworkManager;
import im.crisp.client.bus.event.ArticleSearchEvent;
import im.crisp.client.bus.event.ArticleSuggestEvent;
import im.crisp.client.bus.event.MediaAnimationsEvent;
import im.crisp.client.bus.event.SessionJoinedEvent;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.cache.DataCache;
import im.crisp.client.error.ChatInitializationException;
import im.crisp.client.internal.model.ChatEvent;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.model.SessionStatus;
import im.crisp.client.internal.model.channel.ChannelModel;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.internal.data.content.UserIdentity;
import im.crisp.client.dialogs.ErrorDialog;
import im.crisp.client.dialogs.HelpdeskSearchDialog;
import im.crisp.client.dialogs.LoadingDialog;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.Smiley;
import im.crisp.client.ui.util.TextHelper;
import im.crisp.client.ui.util.ThemeUtils;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public final class ChatFragment extends Fragment {

    /**
     * One tag is shared by the loading, error and search dialogs, and replaceDialogWithBackStack
     * removes whatever holds it before a new one is shown.
     */
    private static final String DIALOG_TAG = "im.crisp.client.dialog";
    private static final String KEY_MEDIA_SELECTION_SHOWN = "mediaSelectionShown";
    /**
     * 1000 * 60 * 3 = 180000 ms, or three minutes. A dead session must be older than this before
     * the dead banner appears.
     */
    private static final int DEAD_TIMEOUT_MS = 1000 * 60 * 3;
    /**
     * Back stack entry name for the gallery overlay, used by popGalleryBackStack.
     */
    private static final String GALLERY_TAG = "Gallery";

    /**
     * Theme id recorded by the first applyTheme call, where 0 means nothing has been recorded yet.
     */
    private int appliedTheme = 0;

    private LinearLayout bannerDead;
    private View separatorDead;
    private LinearLayout bannerOffline;
    private View separatorOffline;
    private AppCompatTextView alertText;
    private FrameLayout mediaSelectionPlaceholder;

    /**
     * Only called when there is no saved state. After recreation the fragment manager restores the
     * children itself, and adding them again would put duplicates in the placeholders.
     */
    private void addChildFragments() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        final ChatHeaderFragment headerFragment = new ChatHeaderFragment();
        fragmentTransaction.add(R.id.fragment_header_placeholder, headerFragment);

        final MessagesFragment messagesFragment = new MessagesFragment();
        fragmentTransaction.add(R.id.fragment_messages_placeholder, messagesFragment);

        final MediaSelectionFragment mediaSelectionFragment = new MediaSelectionFragment();
        fragmentTransaction.add(R.id.fragment_media_selection_placeholder, mediaSelectionFragment);

        final ComposeFragment composeFragment = new ComposeFragment();
        fragmentTransaction.add(R.id.fragment_compose_placeholder, composeFragment);

        fragmentTransaction.commit();
    }

    private void applyTheme() {
        // Both separators use the theme's shade600 at 0.18F alpha.
        final int separatorColor = ThemeUtils.ThemeColor.addAlpha(
                ThemeUtils.ThemeColor.getThemeColor().getShade600(), 0.18F);
        separatorDead.setBackgroundColor(separatorColor);
        separatorOffline.setBackgroundColor(separatorColor);

        // The first call only records the theme id. Later calls, made from onSettingsChanged,
        // compare it with the current id, and a difference means the layout was inflated with a
        // stale theme.
        if (0 == appliedTheme) {
            appliedTheme = ThemeUtils.getNoActionBarThemeId();
        } else if (ThemeUtils.getNoActionBarThemeId() != appliedTheme) {
            final FragmentActivity parentActivity = getActivity();
            // With no activity nothing can be recreated. appliedTheme keeps the old id, so the
            // next settings event tries again.
            if (null == parentActivity) {
                return;
            }
            // The recreated fragment's onCreateView shows a fresh loading dialog, so the current
            // one is dismissed before recreate.
            dismissLoadingDialog();
            parentActivity.recreate();
        }
    }

    private void hideMediaSelection() {
        mediaSelectionPlaceholder.setVisibility(View.GONE);
    }

    private void showMediaSelection() {
        mediaSelectionPlaceholder.setVisibility(View.VISIBLE);
    }

    /**
     * visible is true when the panel is visible now, which makes the panel hide. Each call flips the
     * current state, so two events in a row leave the panel as it was.
     */
    private void toggleMediaSelection() {
        final boolean visible = mediaSelectionPlaceholder.getVisibility()
                == View.VISIBLE;
        mediaSelectionPlaceholder.setVisibility(visible ? View.GONE
                : View.VISIBLE);
    }

    /**
     * The transaction is committed by the dialog's show, so dismissing the dialog pops its back
     * stack entry again.
     */
    private FragmentTransaction replaceDialogWithBackStack(@NonNull final FragmentManager fm) {
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment currentDialog =
                fm.findFragmentByTag(DIALOG_TAG);
        if (null != currentDialog) {
            ft.remove(currentDialog);
        }
        // The removal of the old dialog is recorded in the same entry, so popping it also brings
        // that dialog back.
        ft.addToBackStack(null);
        return ft;
    }

    // Shows the loading dialog.
    private void showLoadingDialog() {
        // getFragmentManager is null while the fragment is not attached, and then no dialog is
        // shown.
        final FragmentManager fragmentManager = getFragmentManager();
        if (null != fragmentManager) {
            final FragmentTransaction ft = replaceDialogWithBackStack(fragmentManager);
            DialogFragment df = LoadingDialog.newInstance();
            df.show(ft, DIALOG_TAG);
        }
    }

    // Dismisses the loading dialog, if shown.
    private void dismissLoadingDialog() {
        final FragmentManager fragmentManager = getFragmentManager();
        if (null == fragmentManager) {
            return;
        }
        final Fragment currentDialog =
                fragmentManager.findFragmentByTag(DIALOG_TAG);
        // Only the loading dialog is dismissed. The error and search dialogs under the same tag
        // stay up.
        if (currentDialog instanceof LoadingDialog) {
            ((DialogFragment) currentDialog).dismiss();
        }
    }

    /**
     * On confirm the retry action taken from the initialization exception runs. On cancel the
     * whole activity finishes, leaving the chat.
     */
    private void showErrorDialog(final Runnable action) {
        final FragmentManager fragmentManager = getFragmentManager();
        if (null != fragmentManager) {
            final FragmentTransaction ft = replaceDialogWithBackStack(fragmentManager);
            final ErrorDialog errorDialog =
                    ErrorDialog.newInstance(new ErrorDialog.ErrorDialogListener() {
                        @Override public void onConfirm() {
                            action.run();
                        }
                        @Override public void onCancel() {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    });
            errorDialog.show(ft, DIALOG_TAG);
        }
    }

    /**
     * Shown on bus helpdesk search requests. It puts up HelpdeskSearchDialog under the shared dialog tag.
     */
    private void showHelpdeskSearchDialog() {
        final FragmentManager fragmentManager = getFragmentManager();
        if (null != fragmentManager) {
            final FragmentTransaction ft = replaceDialogWithBackStack(fragmentManager);
            DialogFragment df = HelpdeskSearchDialog.newInstance();
            df.show(ft, DIALOG_TAG);
        }
    }

    /**
     * The gallery is added into R.id.fragment_gallery on top of the chat instead of replacing it,
     * and it is pushed under GALLERY_TAG, so Back or popGalleryBackStack removes it.
     */
    private void showGallery(@NonNull final UserIdentity image) {
        final FragmentManager fm = getFragmentManager();
        if (null == fm) {
            return;
        }

        final Fragment fragment = GalleryFragment.newInstance(image);
        final FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_gallery, fragment);
        ft.addToBackStack(GALLERY_TAG);
        ft.commit();
    }

    private void popGalleryBackStack() {
        final FragmentManager fm = getFragmentManager();
        if (null == fm) {
            return;
        }
        // POP_BACK_STACK_INCLUSIVE pops the gallery entry itself and anything pushed after it, and
        // the immediate variant runs the pop now instead of queuing it.
        fm.popBackStackImmediate(GALLERY_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void showDeadBanner(
            @NonNull final Context context,
            @NonNull final ChannelModel channelModel
    ) {
        // The click listener captures the channel model, which is why hideDeadBanner clears it
        // along with hiding the banner.
        bannerDead.setOnClickListener(v -> channelModel.open(context));
        bannerDead.setVisibility(View.VISIBLE);
    }

    private void hideDeadBanner() {
        bannerDead.setOnClickListener(null);
        bannerDead.setVisibility(View.GONE);
    }

    private void setOfflineBannerVisible(final boolean visible) {
        bannerOffline.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * With no session, or a session that is not pending, the alert is hidden. A pending authorized
     * session gets a red invalid-email alert that requests user data. Otherwise a yellow alert
     * asks for a phone number or an email, using the forced or default wording according to
     * isForced.
     */
    private void updateAlertBanner() {
        final DataCache dataCache = DataCache.getInstance();
        final SessionJoinedEvent session = dataCache.getSession();
        final SettingsEvent settingsEvent = dataCache.getSettings();
        if (null == session || !session.isPending()) {
            alertText.setOnClickListener(null);
            alertText.setVisibility(View.GONE);
            return;
        }
        final Resources resources = getResources();
        if (session.isAuthorized()) {
            alertText.setBackgroundColor(resources.getColor(R.color.chat_alert_red_background));
            alertText.setText(resources.getText(R.string.chat_chat_alerts_email_invalid));
            alertText.setOnClickListener(
                    v -> CrispBus.getInstance().requestUserData());
        } else {
            final EnumSet<ChatEvent.ContactType> contactTypes =
                    settingsEvent.settings.getContactTypes();
            // Phone is asked only when PHONE is the sole contact type. Example: {PHONE} gives
            // phone. {PHONE, EMAIL} has size 2, so it gives email, and {EMAIL} gives email too.
            boolean phoneRequestPreferred = contactTypes.contains(ChatEvent.ContactType.PHONE) &&
                    contactTypes.size() == 1;
            final boolean isForced = settingsEvent.settings.isForced();
            alertText.setBackgroundColor(
                    resources.getColor(R.color.chat_alert_yellow_background));
            if (phoneRequestPreferred) {
                alertText.setText(resources.getText(isForced ?
                        R.string.chat_chat_alerts_warn_reply_phone_force :
                        R.string.chat_chat_alerts_warn_reply_phone_default));
                alertText.setOnClickListener(
                        v -> CrispBus.getInstance().requestDataType(ChatEvent.ContactType.PHONE));
            } else {
                alertText.setText(resources.getText(isForced ?
                        R.string.chat_chat_alerts_warn_reply_email_force :
                        R.string.chat_chat_alerts_warn_reply_email_default));
                alertText.setOnClickListener(
                        v -> CrispBus.getInstance().requestDataType(ChatEvent.ContactType.EMAIL));
            }
        }
        alertText.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(
                R.layout.fragment_chat, container, false);

        bannerDead = v.findViewById(R.id.banner_status_dead);

        final AppCompatTextView underlineTextView =
                v.findViewById(R.id.link_banner_dead);
        // The link text set in the layout is read back and set again as underlined text.
        underlineTextView.setText(
                TextHelper.underline(underlineTextView.getText().toString()));

        separatorDead = v.findViewById(R.id.separator_banner_dead);

        bannerOffline = v.findViewById(R.id.banner_offline);

        separatorOffline = v.findViewById(R.id.separator_banner_offline);

        alertText = v.findViewById(R.id.alert);

        mediaSelectionPlaceholder = v.findViewById(R.id.fragment_media_selection_placeholder);
        // After recreation the panel is restored from the saved flag. getBoolean returns false for
        // a missing key, so that case hides the panel.
        if (null != savedInstanceState) {
            final boolean shown = savedInstanceState.getBoolean(KEY_MEDIA_SELECTION_SHOWN);
            if (shown) {
                showMediaSelection();
            } else {
                hideMediaSelection();
            }
        } else {
            // First creation only: the children are added and the media panel starts hidden.
            addChildFragments();
            hideMediaSelection();
        }

        applyTheme();

        // Every view creation, including after recreation, shows the loading dialog. onStarted
        // dismisses it.
        showLoadingDialog();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached only between onStart and onStop, so no UI change is posted while
        // the fragment is stopped.
        CrispBus.getInstance().addListener(chatListener);
        NetworkManager.addListener(networkListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        CrispBus.getInstance().removeListener(chatListener);
        NetworkManager.removeListener(networkListener);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView: VISIBLE is saved as true and anything else as
        // false.
        outState.putBoolean(KEY_MEDIA_SELECTION_SHOWN,
                mediaSelectionPlaceholder.getVisibility() == View.VISIBLE);
    }

    private final CrispBus.Listener chatListener = new CrispBus.Listener() {
        // Last settings this listener received. onSessionChanged reads deadModeEnabled and the
        // channel from it.
        private SettingsEvent settingsEvent;

        @Override
        public void onError(@NonNull Throwable throwable) {
            // Only initialization failures bring up the retry dialog, and other errors are ignored
            // here.
            if (!(throwable instanceof ChatInitializationException)) {
                return;
            }
            final FragmentActivity parentActivity = getActivity();
            if (null == parentActivity) {
                return;
            }
            parentActivity.runOnUiThread(
                    () -> showErrorDialog(
                            ((ChatInitializationException) throwable).getRetryAction()
                    )
            );
        }

        @Override
        public void onStarted() {
            final FragmentActivity parentActivity = getActivity();
            if (null == parentActivity) {
                return;
            }
            parentActivity.runOnUiThread(() -> {
                // The view may already be gone by the time the posted action runs, so it is
                // checked inside the action.
                final View view = getView();
                if (null == view) {
                    return;
                }
                dismissLoadingDialog();
                // The root view is made visible once the chat has started.
                view.setVisibility(View.VISIBLE);
                // The offline banner clears here only if the network is also up. onStopped sets
                // it, and onNetworkConnected clears it only while the socket is connected.
                if (NetworkManager.isNetworkAvailable()) {
                    setOfflineBannerVisible(false);
                }
            });
        }

        @Override
        public void onStopped() {
            final FragmentActivity parentActivity = getActivity();
            if (null == parentActivity) {
                return;
            }
            parentActivity.runOnUiThread(() -> setOfflineBannerVisible(true));
        }

        @Override
        public void onSettingsChanged(@NonNull SettingsEvent settingsEvent) {
            this.settingsEvent = settingsEvent;
            final FragmentActivity parentActivity = getActivity();
            if (parentActivity != null) {
                // applyTheme may recreate the activity when the theme id has changed.
                parentActivity.runOnUiThread(ChatFragment.this::applyTheme);
            }
        }

        @Override
        public void onSessionChanged(@NonNull SessionJoinedEvent event) {
            final FragmentActivity parentActivity = getActivity();
            if (null == parentActivity) {
                return;
            }
            final SessionStatus sessionStatus = event.getStatus();
            // Example: with dead mode on, a DEAD status stamped four minutes ago gives 240000 >
            // 180000 and shows the banner, while one stamped two minutes ago does not. Nothing in
            // this listener hides the banner again.
            if (settingsEvent.settings.deadModeEnabled
                    && null != sessionStatus
                    && sessionStatus.getState() == SessionStatus.State.DEAD
                    && new Date().getTime() - sessionStatus.getTimestamp().getTime() >
                    DEAD_TIMEOUT_MS) {
                parentActivity.runOnUiThread(
                        () -> showDeadBanner(parentActivity,
                                settingsEvent.channels.getChannel()));
            }
            // The contact alert is refreshed on a session change only while DataCache reports
            // unread messages.
            if (DataCache.getInstance().hasUnreadMessages()) {
                parentActivity.runOnUiThread(ChatFragment.this::updateAlertBanner);
            }
        }

        @Override
        public void onHelpdeskSearchRequested() {
            final FragmentActivity parentActivity = getActivity();
            if (null != parentActivity) {
                parentActivity.runOnUiThread(ChatFragment.this::showHelpdeskSearchDialog);
            }
        }

        @Override
        public void onMessageReceived(@NonNull Message message) {
            final FragmentActivity parentActivity = getActivity();
            // Only the message whose id equals DeviceInfo.contactRequestMessageId refreshes the
            // alert.
            if (message.getId() == DeviceInfo.contactRequestMessageId
                    && null != parentActivity) {
                parentActivity.runOnUiThread(ChatFragment.this::updateAlertBanner);
            }
        }

        // Media selection events open or close the panel as their argument says. Smiley and
        // animation events toggle it whatever their argument, so a tap on a smiley or animation
        // closes the open panel.
        @Override
        public void onMediaSelectionShown(boolean shown) {
            final FragmentActivity parentActivity = getActivity();
            if (null != parentActivity) {
                parentActivity.runOnUiThread(shown ? ChatFragment.this::showMediaSelection
                        : ChatFragment.this::hideMediaSelection);
            }
        }

        @Override
        public void onSmileySelected(Smiley smiley) {
            final FragmentActivity parentActivity = getActivity();
            if (null != parentActivity) {
                parentActivity.runOnUiThread(ChatFragment.this::toggleMediaSelection);
            }
        }

        @Override
        public void onAnimationSent(Animation animation) {
            final FragmentActivity parentActivity = getActivity();
            if (null != parentActivity) {
                parentActivity.runOnUiThread(ChatFragment.this::toggleMediaSelection);
            }
        }

        @Override
        public void onGalleryRequested(@NonNull UserIdentity image) {
            final FragmentActivity parentActivity = getActivity();
            if (null != parentActivity) {
                parentActivity.runOnUiThread(() -> showGallery(image));
            }
        }

        @Override
        public void onGalleryCloseRequested() {
            final FragmentActivity parentActivity = getActivity();
            if (null != parentActivity) {
                parentActivity.runOnUiThread(ChatFragment.this::popGalleryBackStack);
            }
        }

        // This and the following callbacks have empty bodies; this fragment reacts to none of
        // these events.
        @Override
        public void onRequestedDataType(ChatEvent.ContactType dataType) {

        }

        @Override
        public void onMessageRemoved(@NonNull Message message) {

        }

        @Override
        public void onMessageChanged(@NonNull Message message) {

        }

        @Override
        public void onMessageAdded(@NonNull Message message) {

        }

        @Override
        public void onMessagesAcknowledged(@NonNull List<Long> messages) {

        }

        @Override
        public void onMessageContentUpdated(@NonNull Message message) {

        }

        @Override
        public void onMessageFailed(@NonNull Message message) {

        }

        @Override
        public void onArticlesSearched(@NonNull ArticleSearchEvent event) {

        }

        @Override
        public void onArticlesSuggested(@NonNull ArticleSuggestEvent event) {

        }

        @Override
        public void onAnimationsListed(@NonNull MediaAnimationsEvent mediaAnimationsEvent) {

        }
    };

    /**
     * Network changes only drive the offline banner.
     */
    private final NetworkManager.NetworkListener networkListener =
            new NetworkManager.NetworkListener() {
                @Override
                public void onNetworkConnected() {
                    final FragmentActivity parentActivity = getActivity();
                    if (null == parentActivity) {
                        return;
                    }
                    // The network alone does not clear the banner: the socket must also be
                    // connected. This mirrors onStarted, which needs the network as well.
                    if (SocketManager.getInstance().isConnected()) {
                        parentActivity.runOnUiThread(
                                () -> setOfflineBannerVisible(false));
                    }
                }

                @Override
                public void onNetworkDisconnected() {
                    // Losing the network shows the banner at once, without checking the socket.
                    final FragmentActivity parentActivity = getActivity();
                    if (null == parentActivity) {
                        return;
                    }
                    parentActivity.runOnUiThread(
                            () -> setOfflineBannerVisible(true));
                }
            };
}
