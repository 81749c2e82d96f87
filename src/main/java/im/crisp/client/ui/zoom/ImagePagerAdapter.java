/*
 * Supplies a ViewPager with one full-size ZoomImageView per chat event, created when a page is
 * requested and removed when the pager destroys it. Each view gets its page position and the
 * shared listener, so zoom and offset callbacks can be matched to a page.
 */
package im.crisp.client.ui.zoom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import im.crisp.client.internal.data.content.ChatEvent;

import java.lang.ref.WeakReference;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<ChatEvent> items;
    /**
     * Held weakly so the adapter does not keep the listener alive; once it has been collected, new
     * pages get a null listener.
     */
    private final WeakReference<ZoomImageView.Listener> listener;

    public ImagePagerAdapter(
            Context context,
            List<ChatEvent> items,
            ZoomImageView.Listener listener
    ) {
        this.context = context;
        this.items = items;
        this.listener = new WeakReference<>(listener);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ZoomImageView imageView = new ZoomImageView(this.context);
        imageView.setPosition(position);
        imageView.setListener(this.listener.get());
        imageView.setImageURL(this.items.get(position).getUrl());
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }
}
