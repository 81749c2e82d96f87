/*
 * Binds one article search result to a row whose root view is the text view itself. The row shows
 * the article title and forwards clicks to an optional listener.
 */
package im.crisp.client.ui.articles;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.bus.event.ArticleSearchEvent.ArticleResult;

public class ArticleViewHolder extends RecyclerView.ViewHolder {

    private final AppCompatTextView textView;

    private final ArticleClickListener listener;

    ArticleViewHolder(@NonNull View itemView, @Nullable ArticleClickListener listener) {
        super(itemView);
        // The inflated row's root must be an AppCompatTextView, or this cast throws.
        textView = (AppCompatTextView) itemView;
        this.listener = listener;
    }

    final void bind(@NonNull ArticleResult articleResult) {
        textView.setText(articleResult.getTitle());

        // With no listener the row gets no click handler, and clicks on it do nothing.
        if (listener != null) {
            textView.setOnClickListener(view -> listener.onArticleClick(articleResult));
        }
    }

    public interface ArticleClickListener {
        void onArticleClick(ArticleResult articleResult);
    }
}
