/*
 * Supplies helpdesk article search results to a RecyclerView, one text row per result. Each row is
 * inflated from the article layout and bound through ArticleViewHolder with the shared click
 * listener. setArticles replaces the whole list and triggers a full refresh.
 */
package im.crisp.client.ui.articles;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.bus.event.ArticleSearchEvent.ArticleResult;
import im.crisp.client.ui.articles.ArticleViewHolder.ArticleClickListener;

import java.util.List;

public class ArticleAdapter extends RecyclerView.Adapter {

    private final ArticleClickListener clickListener;
    /**
     * The list is held by reference, not copied. The item count follows its current size, but
     * changes made elsewhere are not announced to the RecyclerView.
     */
    private List<ArticleResult> articles;

    public ArticleAdapter(List<ArticleResult> articles, ArticleClickListener clickListener) {
        this.articles = articles;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.row_helpdesk_article, parent, false);
        return new ArticleViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ArticleViewHolder) holder).bind(articles.get(position));
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    public final void setArticles(List<ArticleResult> articles) {
        this.articles = articles;
        // No diff is computed, so every visible row rebinds after the list is swapped.
        notifyDataSetChanged();
    }

}
