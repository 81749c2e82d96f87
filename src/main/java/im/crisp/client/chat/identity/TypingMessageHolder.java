/*
 * Shows the typing bubble: a theme-coloured card with three dots that bob in a staggered wave.
 * setAlignment leaves the avatar slot invisible, so it keeps its space but shows nothing.
 * startAnimation first colours the card from the current theme. It then starts three endlessly
 * repeating animators that share one keyframe set and are offset by 250 ms each.
 */
package im.crisp.client.chat.identity;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import im.crisp.client.R;
import im.crisp.client.ui.util.ThemeUtils;

final class TypingMessageHolder extends MessageHolder {
    // Composing bubble
    private final CardView card;
    private final View dot1;
    private final View dot2;
    private final View dot3;

    TypingMessageHolder(@NonNull View itemView) {
        super(itemView);

        card = itemView.findViewById(R.id.card_message);
        dot1 = itemView.findViewById(R.id.compose_dot_1);
        dot2 = itemView.findViewById(R.id.compose_dot_2);
        dot3 = itemView.findViewById(R.id.compose_dot_3);
    }

    /**
     * The colour is read when startAnimation runs, so the card matches the theme that is current
     * at that moment.
     */
    private void applyCardColor() {
        card.setCardBackgroundColor(
                ThemeUtils.ThemeColor.getThemeColor().getRegular());
    }

    @Override
    void setAlignment(boolean mine) {
        super.setAlignment(mine);
        // Force hiding the avatar
        avatarView.setVisibility(View.INVISIBLE);
    }

    public final void startAnimation() {
        applyCardColor();

        // Each 1500 ms cycle works like this: the dot rests at 0 for the first half (0 to 750 ms),
        // rises to -5 px at 0.75 (1125 ms), and comes back to 0 at 1500 ms.
        final Keyframe k1 = Keyframe.ofFloat(0F, 0F);
        final Keyframe k2 = Keyframe.ofFloat(.5F, 0F);
        final Keyframe k3 = Keyframe.ofFloat(.75F, -5F);
        final Keyframe k4 = Keyframe.ofFloat(1F, 0F);
        // One PropertyValuesHolder serves all three animators, which differ only in target view
        // and start delay.
        final PropertyValuesHolder translationY =
                PropertyValuesHolder.ofKeyframe("translationY", k1, k2, k3, k4);
        final ObjectAnimator animationDot1 =
                ObjectAnimator.ofPropertyValuesHolder(dot1, translationY);
        animationDot1.setDuration(1500L);
        animationDot1.setRepeatCount(ValueAnimator.INFINITE);
        final ObjectAnimator animationDot2 =
                ObjectAnimator.ofPropertyValuesHolder(dot2, translationY);
        animationDot2.setDuration(1500L);
        // Dots 2 and 3 peak 250 and 500 ms after dot 1. The start delay applies only before the
        // first cycle, so the offsets carry through every repeat.
        animationDot2.setStartDelay(250L);
        animationDot2.setRepeatCount(ValueAnimator.INFINITE);
        final ObjectAnimator animationDot3 =
                ObjectAnimator.ofPropertyValuesHolder(dot3, translationY);
        animationDot3.setDuration(1500L);
        animationDot3.setStartDelay(500L);
        animationDot3.setRepeatCount(ValueAnimator.INFINITE);

        animationDot1.start();
        animationDot2.start();
        animationDot3.start();
    }
}
