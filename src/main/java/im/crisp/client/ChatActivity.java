/*
 * Hosts the chat screen. onCreate requires a configured website id, hands the application context
 * to Crisp, applies the no-action-bar theme, adjusts the content frame for system window insets,
 * and adds a ChatFragment only on first creation. Fullscreen layout flags are reapplied on resume
 * and on every window focus change. The activity registers itself with ActivityTracker after
 * resuming, and onDestroy clears the context held by Crisp.
 */
package im.crisp.client;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.error.ConfigurationException;
import im.crisp.client.ui.chat.ChatFragment;
import im.crisp.client.ui.util.ActivityTracker;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.ThemeUtils;

import org.junit.Assert;

/**
 * Activity hosting the chat Fragment.
 *
 * @see ChatFragment
 */
public final class ChatActivity extends AppCompatActivity {

    /**
     * Add a {@link ChatFragment} to the activity layout.
     */
    private void addChatFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        ChatFragment chatFragment = new ChatFragment();
        fragmentTransaction.add(R.id.fragment_chat_placeholder, chatFragment);
        fragmentTransaction.commit();
    }

    /**
     * Call to make the activity a fullscreen based on system UI.
     */
    private void applyFullscreenLayout() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws an AssertionError with the not-configured message when Crisp.configure was never
        // called, so the chat stops before any view is built.
        Assert.assertNotNull(ConfigurationException.NOT_CONFIGURED_MESSAGE, Crisp.getWebsiteId());
        Crisp.setContext(getApplicationContext());
        // The theme is set before setContentView so that it applies to the inflated layout.
        setTheme(ThemeUtils.getNoActionBarThemeId());
        setContentView(R.layout.activity_chat);
        FrameLayout content = findViewById(R.id.content_chat);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // offset compat
            content.setFitsSystemWindows(true);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();
            // A fixed -24 dp top margin, converted to pixels, shifts the frame upward to offset
            // the system-window padding.
            layoutParams.topMargin = (int) DeviceInfo.dpToPx(-24);
            content.setLayoutParams(layoutParams);
        } else {
            // apply internal layout insets
            ViewCompat.setOnApplyWindowInsetsListener(content, (view, windowInsets) -> {
                // make padding left/bottom/right
                view.setPadding(windowInsets.getSystemWindowInsetLeft(),
                        0,
                        windowInsets.getSystemWindowInsetRight(),
                        windowInsets.getSystemWindowInsetBottom());
                // keep only the top inset for the children
                return windowInsets.replaceSystemWindowInsets(0,
                        windowInsets.getSystemWindowInsetTop(),
                        0,
                        0);
            });
        }
        // On recreation the fragment manager restores the existing ChatFragment, so adding another
        // would duplicate it.
        if (savedInstanceState == null)
            addChatFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyFullscreenLayout();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // track current activity
        ActivityTracker.getInstance().setCurrentActivity(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on both gaining and losing focus, since hasFocus is not checked.
        applyFullscreenLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, Crisp.getContext returns null, so DataCache.getInstance() without an
        // argument would pass null if it first creates the cache then.
        Crisp.setContext(null);
    }
}
