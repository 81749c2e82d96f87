/*
 * Shows operator avatars in a row, capped at three, with a fourth item showing the total count
 * when there are more. Positions below the cap bind an avatar, and the position after them binds
 * the count label.
 */
package im.crisp.client.ui.channels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.Operator;

import java.util.ArrayList;
import java.util.List;

public final class OperatorAdapter extends RecyclerView.Adapter {

    private final static int maxVisible = 3;
    private final ArrayList<Operator> operators;

    public OperatorAdapter(@NonNull List<Operator> operators) {
        // The list is copied, so later changes to the caller's list do not change the rows.
        this.operators = new ArrayList<>(operators);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.row_operator, parent, false);
        return new OperatorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // For example, with 5 operators there are 4 items: positions 0–2 show avatars and position
        // 3 shows "5+". With exactly 4 operators, position 3 shows "4+" instead of the fourth
        // avatar. With 2 operators there are 2 items, both avatars.
        if (position < maxVisible) {
            Operator operator = operators.get(position);

            ((OperatorViewHolder) holder).bindOperator(operator);
        } else {
            ((OperatorViewHolder) holder).bindMore(operators.size());
        }
    }

    @Override
    public int getItemCount() {
        // At most `maxVisible` operators, plus one item showing the operator count as X+.
        return Math.min(operators.size(), maxVisible + 1);
    }

}
