/*
 * Lets the user search GIFs: requests go out through the shared bus, and answers come back through
 * a listener that is registered only between onStart and onStop. Typing posts a delayed search
 * task on a main-thread handler, and the keyboard's search action runs the search at once. A
 * global layout listener sends the first, default request when the tab becomes visible. The shown
 * and listed flags make that automatic request happen only on a hidden-to-visible change, and only
 * until some result list has arrived. Views are built in onCreateView and released in
 * onDestroyView, while the adapter lives as long as the fragment.
 */
package im.crisp.client.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import im.crisp.client.ui.gif.GifAdapter;
import im.crisp.client.ui.util.Smiley;

import java.util.ArrayList;
import java.util.List;

/**
 * GIF tab of the media panel: a search field and a grid of results. The query goes out through
 * {@link CrispBus#listAnimations(String)} (debounced while typing; an empty query when the tab first
 * shows), and the results of {@link CrispBus.Listener#onAnimationsListed(MediaAnimationsEvent)}
 * fill the grid. A tapped GIF is sent by its view holder.
 */
public final class GifsFragment extends Fragment
{
    /**
     * Each grid row holds three results.
     */
    private static final int COLUMN_COUNT = 3;

    /**
     * The search is sent once typing pauses this long.
     */
    private static final long SEARCH_DELAY_MS = 400;

    /**
     * Bound to the main looper, so the debounced search and its cancellation run on the UI thread,
     * where searchField is read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GifAdapter adapter;
    private AppCompatEditText searchField;
    private View root;

    /**
     * Whether the view was shown on screen at the last layout pass.
     */
    private boolean shown = false;

    /**
     * Set once a result list arrived; until then, showing the tab asks for the default list.
     */
    private boolean listed = false;

    /**
     * Kept as one instance so that removeCallbacks can find and drop the pending post; a new
     * method reference each time would not match it.
     */
    private final Runnable searchTask = this::search;

    /**
     * Sends the "tab shown" request on the layout pass that makes the tab visible (the tab and
     * the media panel are shown by changing their placeholders' visibility).
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = () ->
    {
        // isShown also needs every ancestor to be visible and the view to be attached, so a hidden
        // media panel counts as not shown.
        final boolean isShown = root != null && root.isShown();
        // Example: the first layout happens while the tab is hidden, so shown becomes false; when
        // the tab is later made visible, isShown is true and search runs once. Later passes see
        // shown true and skip it. Once listed is true, showing the tab again keeps the old
        // results.
        if (isShown && !shown && !listed)
        {
            search();
        }
        // Recorded on every pass, so hiding and then showing the tab counts as a new transition.
        shown = isShown;
    };

    public GifsFragment() {}

    /* Class methods */

    private void search()
    {
        // Drops any pending debounced search, so an immediate search is not followed by a
        // duplicate one.
        handler.removeCallbacks(searchTask);
        // With no view or no text, the query falls back to an empty string, the same request that
        // asks for the default list.
        final Editable editable = searchField == null ? null : searchField.getText();
        // Trimming makes "  cats " and "cats" the same query, and a field of blanks sends the
        // empty query.
        final String query = editable == null ? "" : editable.toString().trim();
        CrispBus.getInstance().listAnimations(query);
    }

    private void showResults(@Nullable List<Animation> results)
    {
        // Set before filling, so even an empty or null answer stops the automatic default request
        // on later shows.
        listed = true;
        // The adapter gets its own copy, so later changes to the event's list don't reach the
        // grid; a null answer clears the grid.
        adapter.setItems(results == null ? new ArrayList<>() : new ArrayList<>(results));
    }

    /**
     * Listens for the animation lists answering the searches.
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
        public void onSettingsChanged(@NonNull SettingsEvent event) {}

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
        public void onAnimationsListed(@NonNull MediaAnimationsEvent event)
        {
            final List<Animation> results = event.getResults();
            final Activity activity;
            if ((activity = getActivity()) != null)
            {
                // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
                // the adapter is only changed on the main thread. When getActivity is null the
                // fragment is detached and the answer is dropped.
                activity.runOnUiThread(() -> showResults(results));
            }
        }

        @Override
        public void onArticlesSearched(@NonNull ArticleSearchEvent event) {}

        @Override
        public void onArticlesSuggested(@NonNull ArticleSuggestEvent event) {}

        @Override
        public void onRequestedDataType(ChatEvent.ContactType type) {}

        @Override
        public void onMediaSelectionShown(boolean shown) {}

        @Override
        public void onSmileySelected(Smiley smiley) {}

        @Override
        public void onAnimationSent(Animation animation) {}

        @Override
        public void onGalleryRequested(@NonNull UserIdentity image) {}

        @Override
        public void onGalleryCloseRequested() {}
    };

    /* Life cycle methods */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created once per fragment, so a recreated RecyclerView reattaches to the same adapter
        // and keeps the results.
        adapter = new GifAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_gifs, container, false);
        searchField = root.findViewById(R.id.field_gifs_search);
        final RecyclerView recyclerView = root.findViewById(R.id.recycler_gifs);
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), COLUMN_COUNT));
        recyclerView.setAdapter(adapter);

        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit restarts the 400 ms wait: three quick keystrokes "c", "a", "t" send
                // one search, 400 ms after the "t".
                handler.removeCallbacks(searchTask);
                handler.postDelayed(searchTask, SEARCH_DELAY_MS);
            }
        });
        searchField.setOnEditorActionListener((v, actionId, event) ->
        {
            // Only the search action is consumed; returning false for other actions leaves them to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                search();
                return true;
            }
            return false;
        });
        // A new view has not been shown yet, so its first visible layout must count as a
        // transition.
        shown = false;
        // Removed in onDestroyView through the same root.
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Answers that arrive while the fragment is stopped are not delivered to it.
        CrispBus.getInstance().addListener(listener);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        CrispBus.getInstance().removeListener(listener);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Without this, a pending search could run after the views are gone and send an empty
        // query.
        handler.removeCallbacks(searchTask);
        if (root != null)
        {
            // The listener belongs to this view tree's observer, so it must be removed from the
            // same root it was added to.
            root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Clearing the references lets the views be collected while the fragment is kept, and
        // makes search and the layout listener treat the view as absent.
        root = null;
        searchField = null;
    }
}
