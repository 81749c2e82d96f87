/*
 * Builds its page list from the cached messages when the view is created, and opens the pager on
 * the requested image, adding that image in front if the cache no longer holds it.
 * ImagePagerAdapter gets this fragment as its ZoomImageView.Listener. A zoom start disables the
 * pager and shows the fit button. Each page's reported offset is stored in captionOffsets and used
 * to place the caption of the current page. The caption shows the current image's text and stays
 * invisible until its page has reported an offset.
 */
package im.crisp.client.ui.chat;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.cache.DataCache;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.data.content.ChatEvent;
import im.crisp.client.internal.data.content.MessageContent;
import im.crisp.client.internal.data.content.UserIdentity;
import im.crisp.client.ui.util.DisableableViewPager;
import im.crisp.client.ui.zoom.ImagePagerAdapter;
import im.crisp.client.ui.zoom.ZoomImageView;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen gallery of the conversation's image messages, opened on the long-pressed image.
 * Each page is a pinch-zoomable {@link ZoomImageView}; swiping between pages is off while the
 * shown image is zoomed, and the "fit" control brings it back to the screen and swiping back on.
 * The close control calls {@link CrispBus#closeGallery()}, which ChatFragment answers by popping this
 * fragment (back navigation pops it too).
 */
public final class GalleryFragment extends Fragment implements ZoomImageView.Listener
{
    private static final String ARG_IMAGE = "image";

    private DisableableViewPager pager;
    private AppCompatTextView caption;
    private AppCompatButton fitButton;

    /**
     * Replaced in onCreateView. Its indexes are the pager positions that captionOffsets and
     * showPage use.
     */
    private List<ChatEvent> images = new ArrayList<>();

    /**
     * The page whose image is zoomed, or null.
     */
    @Nullable
    private ZoomImageView zoomedImage;

    /**
     * Bottom edge of each page's fitted image (onOffsetChanged), by position.
     */
    private final SparseIntArray captionOffsets = new SparseIntArray();

    public GalleryFragment() {}

    /**
     * @param image the long-pressed image message content (a {@link ChatEvent})
     * @return a gallery opening on that image
     */
    @NonNull
    public static GalleryFragment newInstance(@NonNull UserIdentity image)
    {
        final GalleryFragment fragment = new GalleryFragment();
        final Bundle arguments = new Bundle();
        // Stored as a Serializable. getRequestedImage reads it back only when it is a ChatEvent;
        // otherwise the gallery opens on the first image.
        arguments.putSerializable(ARG_IMAGE, image);
        fragment.setArguments(arguments);
        return fragment;
    }

    /* Class methods */

    /**
     * The conversation's image messages (FILE messages whose content is an image), in cache order.
     */
    @NonNull
    private static List<ChatEvent> collectImages()
    {
        final List<ChatEvent> result = new ArrayList<>();
        final List<Message> messages;
        final DataCache cache = DataCache.getInstance();
        // The cache's message list is copied while holding its monitor, and the loop below runs on
        // the copy without the lock.
        synchronized (cache)
        {
            messages = new ArrayList<>(cache.getMessages());
        }
        for (Message message : messages)
        {
            if (message.getType() != Message.MessageType.FILE)
            {
                continue;
            }
            final MessageContent content = message.getContent();
            // Only image content with a URL becomes a page.
            if (content instanceof ChatEvent && ((ChatEvent) content).isImage()
                    && ((ChatEvent) content).getUrl() != null)
            {
                result.add((ChatEvent) content);
            }
        }
        return result;
    }

    private static boolean sameImage(@NonNull ChatEvent a, @NonNull ChatEvent b)
    {
        // Identity is checked first, so the same instance matches even without a URL.
        if (a == b)
        {
            return true;
        }
        final URL urlA = a.getUrl();
        final URL urlB = b.getUrl();
        // URL.equals resolves host names; the text form is compared instead.
        return urlA != null && urlB != null && urlA.toExternalForm().equals(urlB.toExternalForm());
    }

    /**
     * Index of the requested image in the page list; the image is added in front when the cache
     * does not hold it.
     */
    private int indexOfRequested(@Nullable ChatEvent requested)
    {
        if (requested == null)
        {
            // No requested image, or an argument of another type, opens the first page.
            return 0;
        }
        for (int i = 0; i < images.size(); i++)
        {
            if (sameImage(images.get(i), requested))
            {
                return i;
            }
        }
        // Example: with images A and B in the cache and a requested C that is not among them, the
        // list becomes [C, A, B] and the start is 0. A requested C without a URL is not added, and
        // page 0 shows A.
        if (requested.getUrl() != null)
        {
            images.add(0, requested);
        }
        return 0;
    }

    @Nullable
    private ChatEvent getRequestedImage()
    {
        final Bundle arguments = getArguments();
        final Serializable image = arguments == null ? null : arguments.getSerializable(ARG_IMAGE);
        return image instanceof ChatEvent ? (ChatEvent) image : null;
    }

    private void showPage(int position)
    {
        // With no images the caption is cleared and not placed, and position is not read.
        if (images.isEmpty())
        {
            caption.setText("");
            return;
        }
        final String name = images.get(position).getText();
        caption.setText(name == null ? "" : name);
        placeCaption(position);
    }

    private void placeCaption(int position)
    {
        // -1 marks a page that has not reported its offset yet, so the caption hides. Math.max
        // keeps the translation from going negative.
        final int offset = captionOffsets.get(position, -1);
        caption.setVisibility(offset < 0 ? View.INVISIBLE : View.VISIBLE);
        caption.setTranslationY(Math.max(offset, 0));
    }

    /**
     * Brings the zoomed image back to the screen and turns swiping back on.
     */
    private void fitToScreen()
    {
        // The pager and the button are reset even when no image is zoomed.
        if (zoomedImage != null)
        {
            zoomedImage.fitToScreen();
            zoomedImage = null;
        }
        pager.setEnabled(true);
        fitButton.setVisibility(View.INVISIBLE);
    }

    /* ZoomImageView.Listener */

    @Override
    public void onZoomStarted(@NonNull ZoomImageView imageView)
    {
        // Swiping would fight the pan gesture of the zoomed image.
        zoomedImage = imageView;
        pager.setEnabled(false);
        fitButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onOffsetChanged(int position, int offset)
    {
        // Stored for every page, not just the current one, so swiping to a page already laid out
        // places the caption at once.
        captionOffsets.put(position, offset);
        // pager is null after onDestroyView, so a late callback only records the offset.
        if (pager != null && pager.getCurrentItem() == position)
        {
            placeCaption(position);
        }
    }

    /* Life cycle methods */

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_gallery, container, false);
        pager = root.findViewById(R.id.pager_gallery);
        caption = root.findViewById(R.id.text_gallery_caption);
        fitButton = root.findViewById(R.id.button_gallery_fit);
        final AppCompatImageButton closeButton = root.findViewById(R.id.button_gallery_close);

        images = collectImages();
        // Cleared because a recreated view rebuilds the list, and inserting the requested image
        // can shift positions.
        captionOffsets.clear();
        // Must run before the adapter is created, because it can insert the requested image into
        // images.
        final int start = indexOfRequested(getRequestedImage());

        pager.setAdapter(new ImagePagerAdapter(inflater.getContext(), images, this));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                showPage(position);
            }
        });
        // When start is 0 the current item does not change and ViewPager does not call
        // onPageSelected, so showPage is called directly.
        pager.setCurrentItem(start, false);
        showPage(start);

        closeButton.setOnClickListener(v -> CrispBus.getInstance().closeGallery());
        fitButton.setOnClickListener(v -> fitToScreen());
        return root;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // zoomedImage is dropped together with the views it belongs to.
        zoomedImage = null;
        pager = null;
        caption = null;
        fitButton = null;
    }
}
