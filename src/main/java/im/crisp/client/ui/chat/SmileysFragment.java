/*
 * Shows the smileys grid inside the media selection panel. onAttach builds an eight-column grid
 * layout manager and a SmileyAdapter over Smiley.getList(). onCreateView attaches both to the
 * inflated RecyclerView, together with SpacingDecoration, which spaces the cells using the same
 * column count. A bus listener, registered between onStart and onStop, forwards settings changes
 * to refresh on the UI thread.
 */
package im.crisp.client.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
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
import im.crisp.client.ui.chat.smiley.SmileyAdapter;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.Smiley;

import java.util.List;

public final class SmileysFragment extends Fragment
{
    private static final String TAG = SmileysFragment.class.getSimpleName();

    /**
     * Gap between cells in dp, converted to pixels when the decoration is built.
     */
    private static final int SPACING_DP = 10;
    /**
     * Shared by the grid layout manager and SpacingDecoration's row calculation, so both agree on
     * where each row starts.
     */
    private static final int COLUMN_COUNT = 8;

    private SmileyAdapter adapter;

    private GridLayoutManager layoutManager;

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
                // Settings changes are relayed to refresh on the UI thread.
                activity.runOnUiThread(() -> refresh());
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
        public void onAnimationSent(@Nullable final Animation animation) {}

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

    private void refresh()
    {
    }

    /* Life cycle methods */

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // The layout manager and adapter are created once per attach and reused by every view
        // created afterwards.
        layoutManager = new GridLayoutManager(context, COLUMN_COUNT);
        adapter = new SmileyAdapter(Smiley.getList());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_smileys, container,
                false);
        final RecyclerView recyclerView = root.findViewById(R.id.recycler_smileys);
        recyclerView.setLayoutManager(layoutManager);
        // Added to the freshly inflated RecyclerView, so decorations do not pile up on an earlier
        // view.
        recyclerView.addItemDecoration(new SpacingDecoration((int) DeviceInfo
                .dpToPx(SPACING_DP)));
        recyclerView.setAdapter(adapter);
        refresh();
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        CrispBus.getInstance().addListener(listener);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        CrispBus.getInstance().removeListener(listener);
    }

    /* Inner classes */

    /**
     * Internal divider to draw spacing between grid items
     */
    private static final class SpacingDecoration extends RecyclerView.ItemDecoration
    {
        /**
         * Full gap in pixels; each cell takes half on each side, so neighbouring cells end up one
         * full gap apart.
         */
        private final int spacing;

        SpacingDecoration(final int spacing)
        {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state)
        {
            // Integer division splits the gap: with spacing 25 px each side gets 12, so neighbours
            // are 24 px apart and the outer edges keep 12 px.
            outRect.right = spacing / 2;
            outRect.bottom = 0;
            outRect.left = spacing / 2;
            // The row is the position divided by COLUMN_COUNT. Position 7 is row 0 and gets no top
            // gap, while position 8 is row 1 and gets the full spacing. A view with no layout
            // position (-1) also divides to row 0 in Java and gets no top gap.
            final int position = parent.getChildLayoutPosition(view);
            final int row = position / COLUMN_COUNT;
            if (row == 0) outRect.top = 0;
            else outRect.top = spacing;
        }
    }
}
