/*
 * Serves as one item in the operator strip, shown either as an avatar or as a count label. Each
 * bind hides the other view, so a recycled item can switch between the two roles safely.
 */
package im.crisp.client.ui.channels;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.cache.ImageLoader;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.ui.util.BorderDrawable;
import im.crisp.client.ui.util.DeviceInfo;
import im.crisp.client.ui.util.ThemeUtils.ThemeColor;

final class OperatorViewHolder extends RecyclerView.ViewHolder {

    private final AppCompatImageView avatar;
    private final AppCompatTextView moreText;

    OperatorViewHolder(@NonNull View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.image_operator);
        moreText = itemView.findViewById(R.id.text_more);
    }

    final void bindOperator(Operator operator) {
        moreText.setVisibility(View.GONE);
        avatar.setVisibility(View.VISIBLE);

        // The avatar is requested at 32 dp, converted to pixels.
        ImageLoader.getInstance().loadAvatar(avatar, (int) DeviceInfo.dpToPx(32), operator);
    }

    final void bindMore(int operatorCount) {
        avatar.setVisibility(View.GONE);
        moreText.setVisibility(View.VISIBLE);

        // The label is the total count followed by a plus sign, so 7 operators give "7+". It sits
        // on a rounded background in the theme's 600 shade.
        moreText.setText(operatorCount + "+");
        moreText.setBackgroundDrawable(new BorderDrawable(ThemeColor.getThemeColor().getShade600(), 32));
    }

}
