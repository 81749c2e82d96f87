/*
 * Builds the chat screen header and keeps it in step with the cached settings, session and
 * operator. onCreateView looks up the views and binds once against the freshly inflated root.
 * After that, the bus listener, registered between onStart and onStop, rebinds on settings,
 * session and received-message events. bindContent reads everything from the DataCache singleton
 * and picks one of two layouts: an ongoing layout naming the cached operator and listing channels,
 * or an opened layout with a themed title and operator avatars. buildStatusText supplies the
 * status line for both, and the close button finishes the hosting activity.
 */
package im.crisp.client.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.ChatEvent;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.bus.event.ArticleSearchEvent;
import im.crisp.client.bus.event.ArticleSuggestEvent;
import im.crisp.client.bus.event.MediaAnimationsEvent;
import im.crisp.client.bus.event.SessionJoinedEvent;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.cache.DataCache;
import im.crisp.client.cache.ImageLoader;
import im.crisp.client.ui.channels.ChannelAdapter;
import im.crisp.client.ui.channels.OperatorAdapter;
import im.crisp.client.ui.util.DateUtils;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.ShaderDrawable;
import im.crisp.client.ui.util.Smiley;
import im.crisp.client.ui.util.ThemeUtils;

import java.util.List;

public final class ChatHeaderFragment extends Fragment
{
    /**
     * Holds the repeating tile pattern; its background is only set when the settings name a tile
     * theme with a non-zero drawable id.
     */
    private FrameLayout tileContainer;
    /* Opened layout */
    private LinearLayout openedContainer;
    /**
     * Views of the opened layout, shown when a session exists but no operator is cached; the title
     * comes from the text theme and the status from buildStatusText.
     */
    private AppCompatTextView openedTitle;
    private AppCompatTextView openedStatus;
    private RecyclerView operatorAvatars;
    /* Ongoing layout */
    private LinearLayout ongoingContainer;
    /**
     * Views of the ongoing layout, shown when both a session and an operator are cached.
     */
    private AppCompatImageView ongoingAvatar;
    private AppCompatTextView ongoingFrom;
    private AppCompatTextView ongoingStatus;
    /**
     * Channel list of the ongoing layout; its adapter is replaced with a new one on every bind.
     */
    private RecyclerView channelsList;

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
        public void onSettingsChanged(@NonNull final SettingsEvent event)
        {
            // getActivity() is null once the fragment is detached, so the rebind is skipped then.
            // runOnUiThread keeps the view work on the UI thread whichever thread the bus calls
            // from. Passing null makes bindContent use getView().
            final Activity activity;
            if ((activity = getActivity()) != null)
                activity.runOnUiThread(() -> bindContent(activity, null));
        }

        @Override
        public void onRequestedDataType(@NonNull final ChatEvent.ContactType contactType) {}

        @Override
        public void onMessageAdded(@NonNull final Message message) {}

        @Override
        public void onMessageFailed(@NonNull final Message message) {}

        @Override
        public void onMessageChanged(@NonNull final Message message) {}

        @Override
        public void onMessagesAcknowledged(@NonNull final List<Long> identifiers) {}

        @Override
        public void onMessageReceived(@NonNull final Message message)
        {
            // Same guard and UI-thread hop as onSettingsChanged. A new message may change the
            // cached operator or availability shown here.
            final Activity activity;
            if ((activity = getActivity()) != null)
                activity.runOnUiThread(() -> bindContent(activity, null));
        }

        @Override
        public void onMessageContentUpdated(@NonNull final Message message) {}

        @Override
        public void onMessageRemoved(@NonNull final Message message) {}

        @Override
        public void onHelpdeskSearchRequested() {}

        @Override
        public void onSmileySelected(@Nullable final Smiley smiley) {}

        @Override
        public void onAnimationsListed(@NonNull final MediaAnimationsEvent event) {}

        @Override
        public void onAnimationSent(@Nullable final Animation animation) {}

        @Override
        public void onSessionChanged(@NonNull final SessionJoinedEvent event)
        {
            // A joined or changed session can switch between the opened and ongoing layouts, so
            // the whole header is rebound rather than just the status.
            final Activity activity;
            if ((activity = getActivity()) != null)
                activity.runOnUiThread(() -> bindContent(activity, null));
        }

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
     * Bind the clicking listener to the Close button located
     * in the root header container.
     *
     * @param root The header root container.
     */
    private void bindCloseButton(@NonNull final View root)
    {
        // Looked up without a null check, so the header layout must contain this id or
        // setOnClickListener throws.
        final View closeButton =
                root.findViewById(R.id.button_chat_header_close);
        closeButton.setOnClickListener((view) ->
        {
            // The click finishes the whole hosting activity, not just this fragment, and does
            // nothing if the fragment is already detached.
            final FragmentActivity activity;
            if ((activity = getActivity()) != null)
                activity.finish();
        });
    }

    /**
     * Bind the header contents to the data provided by the settings
     * and the session data.
     *
     * @param activity An instance of the base activity.
     */
    private void bindContent(@NonNull final Activity activity, @Nullable final View parent)
    {
        // Settings, session and operator are read from the cache on each call, so a bind reflects
        // the current cached state rather than the payload of the event that triggered it.
        final DataCache cache = DataCache.getInstance();
        final SettingsEvent settings = cache.getSettings();
        final SessionJoinedEvent session = cache.getSession();
        final Operator operator = cache.getOperator();
        // Without settings nothing is touched. Without a session only the theme is applied, and
        // the layout visibilities from the previous bind stay as they were.
        if (settings != null)
        {
            // During onCreateView the new root must be passed in, because getView() returns null
            // until that method has returned; binds from the bus pass null and use the current
            // view.
            final View root = parent != null ? parent : getView();
            // A bind posted from the bus can run after the view is gone (e.g. a theme recreate).
            if (root == null) return;
            /* Apply colors and theme */
            final ThemeUtils.ThemeColor color = ThemeUtils.ThemeColor.getThemeColor();
            final int regularColor = color.getRegular();
            final int darkColor = color.getShade900();
            final String tileTheme = settings.settings.tileTheme;
            final int tileDrawableResId;
            // Android resource names cannot contain hyphens, so a theme such as "dark-wave" is
            // looked up as the drawable "tile_dark_wave". A null theme gives id 0.
            if (tileTheme != null)
            {
                tileDrawableResId = DeviceInfo.getDrawableResourceId(
                        "tile_" + tileTheme.replace('-', '_')
                );
            }
            else tileDrawableResId = 0;
            // Both the explicit "default" theme and a theme whose drawable id is 0 fall back to a
            // flat regular colour with no tile.
            if (
                    "default".equals(tileTheme)
                            || tileDrawableResId == 0
            )
            {
                root.setBackgroundColor(regularColor);
            }
            else
            {
                // Otherwise the root gets a top-left to bottom-right gradient from the regular
                // colour to its 900 shade, and the tile drawable is repeated over it inside its
                // own container.
                final GradientDrawable headerBackground =
                        new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                                new int[] {
                                        regularColor,
                                        darkColor
                                });
                root.setBackground(headerBackground);
                final Drawable tile = ContextCompat.getDrawable(activity, tileDrawableResId);
                final Drawable tileBackground =
                        new ShaderDrawable(tile, Shader.TileMode.REPEAT);
                tileContainer.setBackground(tileBackground);
            }
            /* Display content and make the relevant changes if are operators or bot
             * talking/responding to the current chatbox.
             */
            if (session != null)
            {
                // With a cached operator, the ongoing layout replaces the opened one and is filled
                // from that operator.
                if (operator != null)
                {
                    ongoingAvatar.setVisibility(View.VISIBLE);
                    ongoingContainer.setVisibility(View.VISIBLE);
                    openedContainer.setVisibility(View.GONE);
                    ongoingFrom.setText(operator.name);
                    // Passing true for the ongoing flag limits this line to the plain online/away
                    // text, even when metrics are displayed.
                    ongoingStatus.setText(buildStatusText(
                            activity,
                            session,
                            true,
                            settings.settings.metricsDisplayed
                    ));
                    final ImageLoader imageLoader = ImageLoader.getInstance();
                    // The avatar is requested at 42 dp converted to pixels for the current screen
                    // density.
                    imageLoader.loadAvatar(
                            ongoingAvatar,
                            (int) DeviceInfo.dpToPx(42),
                            operator
                    );
                    // A new ChannelAdapter is built on every bind from the current settings
                    // channel list, instead of updating the previous adapter.
                    final ChannelAdapter adapter = new ChannelAdapter(activity,
                            settings.channels.getList());
                    channelsList.setAdapter(adapter);
                }
                else
                {
                    openedContainer.setVisibility(View.VISIBLE);
                    ongoingAvatar.setVisibility(View.GONE);
                    ongoingContainer.setVisibility(View.GONE);
                    /* Display the header text according to the Operators availability and
                     * the text style.
                     */
                    final String textTheme = settings.settings.textTheme;
                    // The name is built by string concatenation, so a null text theme yields
                    // "theme_text_null_chat". A zero id falls back to the default chat title.
                    @StringRes final int resourceId =
                            DeviceInfo.getStringResourceId("theme_text_" + textTheme + "_chat");
                    openedTitle.setText(resourceId != 0
                            ? resourceId
                            : R.string.theme_text_default_chat);
                    // On this branch the status can show response metrics or the last-available
                    // time, depending on availability and metricsDisplayed.
                    openedStatus.setText(buildStatusText(
                            activity,
                            session,
                            false,
                            settings.settings.metricsDisplayed
                    ));
                    // Avatars come from the settings operator list, not from the cached operator,
                    // which is null on this branch.
                    final OperatorAdapter adapter = new OperatorAdapter(settings.operators);
                    operatorAvatars.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Build a formatted text for the status view.
     *
     * @param context        An instance of the base context.
     * @param session        The received session Data.
     * @param ongoingSession A flag indicating that the chat session is ongoing.
     * @return A formatted string.
     */
    @SuppressLint("StringFormatInvalid")
    private String buildStatusText(final Context context,
                                   final SessionJoinedEvent session,
                                   final boolean ongoingSession,
                                   final boolean metricsEnabled)
    {
        // There are three outcomes. An ongoing session, or metricsEnabled false, gives
        // online/away. Otherwise, available users give the formatted average response time, and
        // unavailable users give how long ago someone was last available. For example,
        // ongoingSession=false, metricsEnabled=true and availability=false selects the
        // last-available string.
        final boolean availability = session.getUsersAvailable();
        final String text;
        final Resources resources = context.getResources();
        /* Present the plain online/away status. */
        if (ongoingSession || !metricsEnabled)
        {
            text = resources.getString(availability
                    ? R.string.chat_chat_header_ongoing_status_online
                    : R.string.chat_chat_header_ongoing_status_away);
        }
        /* Present the Message Metrics report */
        else
        {
            /* Present the message status whether the operator is online. */
            if (availability)
            {
                /* Present a response metrics report. */
                text = resources.getString(R.string.chat_chat_header_ongoing_status_metrics,
                        DateUtils.formatDuration(context,
                                session.getResponseMetrics().getAverageResponseTime()));
            }
            /* Present an offline status with the last time an operator was available. */
            else
            {
                text = resources.getString(R.string.chat_chat_header_ongoing_status_last,
                        DateUtils.formatTimeAgo(context, session.getLastAvailable()));
            }
        }
        return text;
    }

    /* Life cycle methods */

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        final View root =
                inflater.inflate(R.layout.fragment_header,
                        container, false);
        // Every view field must be assigned before bindContent runs, since it writes to them
        // without null checks.
        tileContainer = root.findViewById(R.id.tile_chat_header);
        openedContainer = root.findViewById(R.id.chat_header_opened);
        openedTitle = root.findViewById(R.id.text_chat_header_opened_text);
        openedStatus = root.findViewById(R.id.text_chat_header_opened_status);
        operatorAvatars = root.findViewById(R.id.recycler_chat_header_operator_avatar);
        ongoingContainer = root.findViewById(R.id.chat_header_ongoing);
        ongoingAvatar = root.findViewById(R.id.image_chat_header_ongoing_operator_avatar);
        ongoingFrom = root.findViewById(R.id.text_chat_header_ongoing_from);
        ongoingStatus = root.findViewById(R.id.text_chat_header_ongoing_status);
        channelsList = root.findViewById(R.id.recycler_chat_header_channels);
        final FragmentActivity activity;
        if ((activity = getActivity()) != null)
        {
            // The first bind uses the new root explicitly; later binds come from the bus listener.
            bindContent(activity, root);
        }
        bindCloseButton(root);
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The listener is live only while the fragment is started. Changes that happen between
        // onStop and the next onStart are shown only once a later event or a new view triggers a
        // bind.
        CrispBus.getInstance().addListener(listener);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Removal mirrors onStart, so the bus holds no reference to a stopped fragment.
        CrispBus.getInstance().removeListener(listener);
    }
}
