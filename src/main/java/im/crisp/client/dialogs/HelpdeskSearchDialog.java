/*
 * Searches help-desk articles as the user types and shows a chosen article inside a WebView. Text
 * changes go through scheduleSearch, which debounces them on a Timer thread and asks CrispBus to
 * search. The bus answers through searchListener, registered only between onStart and onStop,
 * which fills the results list or the suggestion line on the UI thread and stops the loader.
 * Clicking a result builds the article URL from the cached website channel and swaps the search
 * layout for the article layout; the back button swaps them back. The query and the open article's
 * URL survive recreation through the saved state Bundle.
 */
package im.crisp.client.dialogs;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.bus.event.ArticleSearchEvent;
import im.crisp.client.bus.event.ArticleSearchEvent.ArticleResult;
import im.crisp.client.bus.event.ArticleSuggestEvent;
import im.crisp.client.bus.event.MediaAnimationsEvent;
import im.crisp.client.bus.event.SessionJoinedEvent;
import im.crisp.client.bus.event.SettingsEvent;
import im.crisp.client.cache.DataCache;
import im.crisp.client.internal.model.ChatEvent;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.model.channel.ChannelModel;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.internal.data.content.UserIdentity;
import im.crisp.client.ui.articles.ArticleAdapter;
import im.crisp.client.ui.articles.ArticleViewHolder.ArticleClickListener;
import im.crisp.client.ui.util.BorderDrawable;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.Smiley;
import im.crisp.client.ui.util.TextHelper;
import im.crisp.client.ui.util.ThemeUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class HelpdeskSearchDialog extends DialogFragment implements ArticleClickListener {

    /**
     * Bundle keys under which onSaveInstanceState stores the query text and the open article's
     * URL, read back in onCreateView.
     */
    private static final String SEARCH_QUERY_KEY = "searchQuery";
    private static final String ARTICLE_URL_KEY = "articleURL";

    /**
     * Quiet period after the last keystroke before a search is sent: typing "a", "ab", "abc" less
     * than 200 ms apart sends only "abc".
     */
    private static final int SEARCH_DELAY_MS = 200;

    /**
     * One Timer, and so one background thread, runs every debounced search for the dialog's whole
     * lifetime.
     */
    private final Timer searchTimer = new Timer();
    /**
     * Bus listener for search answers; only onArticlesSearched and onArticlesSuggested act, and
     * every other callback is left empty.
     */
    private final CrispBus.Listener searchListener = new CrispBus.Listener() {

        @Override
        public void onSessionChanged(@NonNull final SessionJoinedEvent event) {

        }

        @Override
        public void onHelpdeskSearchRequested() {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onGalleryCloseRequested() {

        }

        @Override
        public void onSettingsChanged(@NonNull final SettingsEvent event) {

        }

        @Override
        public void onError(@NonNull final Throwable error) {

        }

        @Override
        public void onMessageReceived(@NonNull final Message message) {

        }

        @Override
        public void onRequestedDataType(final ChatEvent.ContactType contactType) {

        }

        @Override
        public void onMessageFailed(@NonNull final Message message) {

        }

        @Override
        public void onMessageAdded(@NonNull final Message message) {

        }

        @Override
        public void onMessageRemoved(@NonNull final Message message) {

        }

        @Override
        public void onMessageChanged(@NonNull final Message message) {

        }

        @Override
        public void onMediaSelectionShown(final boolean shown) {

        }

        @Override
        public void onAnimationSent(Animation animation) {

        }

        @Override
        public void onSmileySelected(Smiley smiley) {

        }

        @Override
        public void onGalleryRequested(@NonNull final UserIdentity image) {

        }

        @Override
        public void onMessagesAcknowledged(@NonNull final List<Long> fingerprints) {

        }

        @Override
        public void onMessageContentUpdated(@NonNull final Message message) {

        }

        @Override
        public void onAnimationsListed(@NonNull final MediaAnimationsEvent event) {

        }

        @Override
        public void onArticlesSearched(@NonNull final ArticleSearchEvent event) {
            FragmentActivity activity;
            // The bus may call from a non-UI thread while views may only be changed on the UI
            // thread, so the update is posted there; with no activity attached the answer is
            // dropped.
            if ((activity = getActivity()) != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<ArticleResult> articles;
                        // An empty result list swaps the list for the no-result text. Otherwise
                        // the adapter is created on the first non-empty result, with this dialog
                        // receiving article clicks, and refreshed in place afterwards.
                        if ((articles = event.getResults()).isEmpty()) {
                            resultsList.setVisibility(View.GONE);
                            noResultText.setVisibility(View.VISIBLE);
                        } else {
                            noResultText.setVisibility(View.GONE);
                            resultsList.setVisibility(View.VISIBLE);
                            ArticleAdapter adapter;
                            if ((adapter = (ArticleAdapter) resultsList.getAdapter()) == null) {
                                adapter = new ArticleAdapter(articles, HelpdeskSearchDialog.this);
                                resultsList.setAdapter(adapter);
                            } else {
                                adapter.setArticles(articles);
                            }
                        }
                        // Stops the loader that the search task started, whether or not results
                        // came back.
                        hideLoading();
                    }
                });
            }
        }

        @Override
        public void onArticlesSuggested(@NonNull final ArticleSuggestEvent event) {
            FragmentActivity activity;
            if ((activity = getActivity()) != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the first suggestion under the search field; scheduleSearch clears
                        // it as soon as the query becomes empty.
                        suggestText.setText(event.getFirstResult());
                        hideLoading();
                    }
                });
            }
        }

    };

    /**
     * View references assigned in onCreateView; the theme code, listeners and bus callbacks use
     * them, so none may run before the view exists.
     */
    private LinearLayout searchBar;
    private AppCompatImageButton closeButton;
    private AppCompatImageView searchIcon;
    private AppCompatImageView loaderIcon;
    /**
     * Spins loaderIcon while a search is pending; it is paused rather than ended when hidden.
     */
    private ObjectAnimator loaderAnimator;
    private AppCompatEditText searchField;
    private AppCompatTextView suggestText;
    private FrameLayout articleBar;
    private AppCompatImageButton articleBackButton;
    private AppCompatImageButton articleOpenButton;
    private RecyclerView resultsList;
    private AppCompatTextView noResultText;
    private FrameLayout articleContainer;
    private WebView articleWebView;
    private ProgressBar articleProgress;
    private LinearLayout bottomBar;
    private AppCompatImageView bottomBarIcon;
    private AppCompatTextView bottomBarText;
    /**
     * Search waiting in searchTimer; each scheduleSearch call cancels it and puts a new one in its
     * place.
     */
    private TimerTask searchTask;

    @NonNull
    public static HelpdeskSearchDialog newInstance() {
        return new HelpdeskSearchDialog();
    }

    private void applyTheme() {
        final int primaryColor;
        // The primary colour drives accents; the secondary colour from resources backs the back
        // and close buttons, which share one drawable.
        primaryColor = ThemeUtils.ThemeColor.getThemeColor().getRegular();
        final int secondaryColor;
        secondaryColor = getResources().getColor(R.color.helpdesksearch_backbutton_background);
        final BorderDrawable secondaryBackground;
        secondaryBackground = new BorderDrawable(secondaryColor, DeviceInfo.dpToPx(2));
        loaderIcon.setBackgroundDrawable(new BorderDrawable(
                primaryColor,
                DeviceInfo.dpToPx(26)
        ));
        articleOpenButton.setBackgroundDrawable(new BorderDrawable(
                primaryColor,
                DeviceInfo.dpToPx(2)
        ));
        articleBackButton.setBackgroundDrawable(secondaryBackground);
        closeButton.setBackgroundDrawable(secondaryBackground);
        // Bottom section
        bottomBarText.setTextColor(primaryColor);
        // A ColorStateList with a single empty state set matches every state, so the icon keeps
        // the primary colour whatever its state.
        ImageViewCompat.setImageTintList(bottomBarIcon, new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{primaryColor}));
        // Article section
        // SRC_IN keeps the spinner's shape and replaces its colour.
        articleProgress.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void setupListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(
                    final CharSequence s,
                    final int start,
                    final int count,
                    final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            // Every edit, including setText during restore, lands here and restarts the search
            // delay with the full current text.
            @Override
            public void afterTextChanged(Editable s) {
                scheduleSearch(s.toString());
            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // The keyboard's search key resends the current query and restarts the delay;
                // returning false leaves the key's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    final Editable query;
                    scheduleSearch((query = searchField.getText()) != null ? query.toString() : "");
                }
                return false;
            }
        });
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final FragmentActivity activity;
                activity = getActivity();
                final SettingsEvent settings;
                settings = DataCache.getInstance().getSettings();
                final ChannelModel websiteChannel;
                // Needs an activity, cached settings and a website channel; otherwise the click
                // does nothing.
                if (activity != null && settings != null
                        && (websiteChannel = settings.channels.getWebsite(true)) != null) {
                    websiteChannel.open(activity);
                }
            }
        });
        articleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });
        articleWebView.setWebViewClient(new WebViewClient() {

            // False from the start of each load until it finishes, so loads the WebView triggers
            // itself before then, such as redirects, stay inside it.
            private boolean pageLoaded = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageLoaded = false;
                articleProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                articleProgress.setVisibility(View.GONE);
            }

            // Once the page has loaded, a followed link is handed to an outside app through
            // openUrl, and returning true keeps the WebView on the article.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                if (!pageLoaded) {
                    return false;
                }
                openUrl(url);
                return true;
            }

        });
    }

    private void scheduleSearch(@NonNull final String query) {
        // Cancelling stops a task that has not run yet; a task already running still sends its
        // search.
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }
        searchTask = new TimerTask() {
            @Override
            public void run() {
                FragmentActivity activity;
                if ((activity = getActivity()) != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                        }
                    });
                }
                // Runs on the Timer thread: showing the loader is posted to the UI thread, while
                // the search request goes to the bus from here.
                CrispBus.getInstance().searchArticles(query);
            }
        };
        searchTimer.schedule(searchTask, SEARCH_DELAY_MS);
        // An empty query clears the suggestion at once instead of waiting for the bus to answer.
        if (query.isEmpty()) {
            suggestText.setText(null);
        }
    }

    private void showLoading() {
        searchIcon.setVisibility(View.GONE);
        loaderIcon.setVisibility(View.VISIBLE);
        // After hideLoading's pause, resuming continues the spin from the angle where it stopped
        // instead of jumping back to zero degrees.
        if (loaderAnimator.isPaused()) {
            loaderAnimator.resume();
        } else {
            loaderAnimator.start();
        }
    }

    private void hideLoading() {
        loaderIcon.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        // Pausing rather than ending keeps the animator ready for showLoading to resume.
        loaderAnimator.pause();
    }

    private void showSearch() {
        articleBar.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        articleContainer.setVisibility(View.GONE);
        // Loading about:blank and clearing history drop the last article, so it is neither shown
        // nor reachable by going back later. The blank load also resets pageLoaded through
        // onPageStarted.
        articleWebView.loadUrl("about:blank");
        articleWebView.clearHistory();
        resultsList.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    private void showArticle(final String url) {
        searchBar.setVisibility(View.GONE);
        articleBar.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
        articleContainer.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
        articleWebView.loadUrl(url);
        // The open button is rebound on every call, so it always opens the article now shown.
        articleOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(url);
            }
        });
    }

    /**
     * Starts an outside app for the URL only when some activity resolves the intent, which avoids
     * ActivityNotFoundException. With no handler or no attached activity, nothing happens.
     */
    private void openUrl(final String url) {
        final FragmentActivity activity;
        if ((activity = getActivity()) != null) {
            final Intent viewIntent;
            if ((viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    .resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(viewIntent);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme has to be set before the dialog is built, which happens after onCreate.
        setStyle(STYLE_NORMAL, ThemeUtils.getDialogThemeId());
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {
        // The title feature must be removed before the dialog window gets its content, which is
        // set after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view;
        view = inflater.inflate(R.layout.fragment_dialog_helpdesk, container, false);
        searchBar = view.findViewById(R.id.helpdesk_search_bar);
        closeButton = view.findViewById(R.id.helpdesk_search_close);
        searchIcon = view.findViewById(R.id.helpdesk_search_icon);
        loaderIcon = view.findViewById(R.id.helpdesk_search_loader);
        searchField = view.findViewById(R.id.helpdesk_search_field);
        suggestText = view.findViewById(R.id.helpdesk_search_suggest);
        articleBar = view.findViewById(R.id.helpdesk_article_bar);
        articleBackButton = view.findViewById(R.id.helpdesk_article_back);
        articleOpenButton = view.findViewById(R.id.helpdesk_article_open);
        resultsList = view.findViewById(R.id.helpdesk_search_results);
        noResultText = view.findViewById(R.id.helpdesk_search_noresult);
        articleContainer = view.findViewById(R.id.helpdesk_article);
        articleWebView = view.findViewById(R.id.helpdesk_article_content);
        // JavaScript is switched on for the article pages shown in this WebView.
        articleWebView.getSettings().setJavaScriptEnabled(true);
        articleProgress = view.findViewById(R.id.helpdesk_article_progress);
        bottomBar = view.findViewById(R.id.helpdesk_bottombar);
        bottomBarIcon = view.findViewById(R.id.helpdesk_bottombar_icon);
        bottomBarText = view.findViewById(R.id.helpdesk_bottombar_text);
        bottomBarText.setText(TextHelper.underline(bottomBarText.getText().toString()));
        // Rotation from 0 to 360 degrees over 1000 ms, with a linear interpolator and infinite
        // repeat, gives a steady one turn per second.
        loaderAnimator = ObjectAnimator.ofFloat(loaderIcon, "rotation", 0, 360);
        loaderAnimator.setDuration(1000);
        loaderAnimator.setInterpolator(new LinearInterpolator());
        loaderAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // Both calls read the view references above, so they run only after every lookup is done.
        applyTheme();
        setupListeners();
        // On restore, setting the saved query fires the text watcher, which schedules the search
        // by itself; a missing query falls back to an explicit first search.
        if (savedInstanceState != null) {
            final String savedSearch;
            if ((savedSearch = savedInstanceState.getString(SEARCH_QUERY_KEY)) != null) {
                searchField.setText(savedSearch);
            } else {
                // Do the first search
                scheduleSearch("");
            }
            final String articleWebStateUrl;
            // An article URL is present only if an article was open when the state was saved, so
            // that view is reopened.
            if ((articleWebStateUrl = savedInstanceState.getString(ARTICLE_URL_KEY)) != null) {
                showArticle(articleWebStateUrl);
            }
        } else {
            // Do the first search
            scheduleSearch("");
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The URL is stored only while the article view is visible; a null entry keeps a restored
        // dialog on the search layout.
        outState.putString(
                ARTICLE_URL_KEY,
                articleContainer.getVisibility() == View.VISIBLE
                        ? articleWebView.getUrl()
                        : null
        );
        final Editable query;
        // A null Editable is saved as an empty string, so a restored dialog always takes the
        // setText branch.
        outState.putString(
                SEARCH_QUERY_KEY,
                (query = searchField.getText()) != null
                        ? query.toString()
                        : ""
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and removing in onStop means search answers are handled only while the
        // dialog is started.
        CrispBus.getInstance().addListener(searchListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        CrispBus.getInstance().removeListener(searchListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the debounce timer's thread along with the dialog.
        searchTimer.cancel();
    }

    @Override
    public void onArticleClick(@NonNull ArticleResult article) {
        // The article URL joins the website channel's URL, the article's locale and its slug: base
        // B, locale en and slug s give B/en/article/s. Missing settings, channel or URL leave the
        // click without effect.
        final SettingsEvent settings;
        final ChannelModel websiteChannel;
        if ((settings = DataCache.getInstance().getSettings()) != null &&
                (websiteChannel = settings.channels.getWebsite(true)) != null) {
            final Uri articleUrl;
            if ((articleUrl = websiteChannel.getUrl()) != null) {
                showArticle(articleUrl.toString() + '/' + article.getLocale() +
                        "/article/" + article.getSlug());
            }
        }
    }

}
