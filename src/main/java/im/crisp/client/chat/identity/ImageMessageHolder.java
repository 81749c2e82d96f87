/*
 * A message row that shows a remote image. The constructor puts a UrlImageView into the layout's
 * placeholder frame, and showImage passes it the URL to load. The size and margin constants are
 * converted from dp to pixels when the class loads.
 */
package im.crisp.client.chat.identity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.UrlImageView;

import java.net.URL;

final class ImageMessageHolder extends MessageHolder {
    public static final int maxWidth = (int) DeviceInfo.dpToPx(180);
    public static final int maxHeight = (int) DeviceInfo.dpToPx(100);
    public static final int horizontalMargin = (int) DeviceInfo.dpToPx(6);
    public static final int verticalMargin = (int) DeviceInfo.dpToPx(7);

    private UrlImageView imageView;

    ImageMessageHolder(@NonNull Context context, @NonNull View itemView) {
        super(itemView);
        FrameLayout placeholder = itemView.findViewById(R.id.image_message_placeholder);
        // The image view is made in code and added with MATCH_PARENT on both axes, so it takes the
        // placeholder's size.
        imageView = new UrlImageView(context);
        placeholder.addView(
                imageView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
    }

    /**
     * Each call replaces the URL, so a recycled row shows the image for the message now bound.
     */
    final void showImage(@NonNull URL imageURL) {
        imageView.setImageURL(imageURL);
    }
}
