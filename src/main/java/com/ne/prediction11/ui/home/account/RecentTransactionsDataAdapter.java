/*
 * Binds the activity's transaction rows, which are maps of display strings, to transaction_item
 * views, and reports when the last row is bound so the activity can fetch the next page. The list
 * given to the constructor is kept and appended to in place by addTransactions, so the activity
 * and this adapter hold one list object.
 */
package com.ne.prediction11.ui.home.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ne.prediction11.R;
import com.ne.prediction11.ui.framework.view.OnBottomReachedListener;

import java.util.List;
import java.util.Map;

public class RecentTransactionsDataAdapter extends RecyclerView.Adapter<RecentTransactionsDataAdapter.DataHolder> {
    private Context context;
    /**
     * Held by reference, not copied, so the activity's sticky-header callback reads the same rows.
     */
    private List<Map<String, String>> recentTransactions;
    private OnBottomReachedListener onBottomReachedListener;

    //Constructor
    public RecentTransactionsDataAdapter(Context context, List<Map<String, String>> recentTransactions) {
        this.context = context;
        this.recentTransactions = recentTransactions;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    //This method will inflate the custom layout and return as viewholder
    @Override
    public DataHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View mainGroup = inflater.inflate(R.layout.transaction_item, parent, false);
        DataHolder holder = new DataHolder(mainGroup);

        return holder;
    }

    //This method will set the data to layout
    @Override
    public void onBindViewHolder(DataHolder holder, int position) {
        Map<String, String> transaction = recentTransactions.get(position);
        String type = transaction.get("Desc3");

        holder.tvDesc1.setText(transaction.get("Desc1"));
        holder.tvDesc2.setText(transaction.get("Desc2"));
        holder.tvDesc3.setText(type);
        holder.tvDesc4.setText(transaction.get("Desc4"));
        holder.tvDesc5.setText(transaction.get("Desc5"));

        // Desc3 holds the sign: "-" gives red text and the outgoing icon, and anything else gives
        // green text and the incoming icon.
        if (type.contains("-")) {
            holder.tvDesc3.setTextColor(context.getResources().getColor(R.color.red));
            holder.imageView.setImageResource(R.drawable.ic_rupees_out);
        } else {
            holder.tvDesc3.setTextColor(context.getResources().getColor(R.color.green));
            holder.imageView.setImageResource(R.drawable.ic_rupees_in);
        }

        // Binding the last row asks for the next page, and this happens again each time that row
        // is rebound. The listener is called with no null check, so it has to be set before the
        // last row is bound.
        if (position == recentTransactions.size() - 1) {
            onBottomReachedListener.onBottomReached(position);
        }
    }

    //This method is for size of the data set
    @Override
    public int getItemCount() {
        return recentTransactions.size();
    }

    /**
     * Appends further transactions loaded while scrolling
     **/
    public void addTransactions(List<Map<String, String>> recentTransactions) {
        // Appends in place to the shared list and redraws every row; if the list is null the new
        // rows are ignored.
        if (this.recentTransactions != null) {
            this.recentTransactions.addAll(recentTransactions);
            notifyDataSetChanged();
        }
    }

    /**
     * Inner class holds the elements of recycler view
     */
    public class DataHolder extends RecyclerView.ViewHolder {
        private TextView tvDesc1;
        private TextView tvDesc2;
        private TextView tvDesc3;
        private TextView tvDesc4;
        private TextView tvDesc5;
        private ImageView imageView;

        //Constructor
        public DataHolder(View itemView) {
            super(itemView);
            // Each view is looked up once per holder, so binding does not repeat findViewById.
            tvDesc1 = itemView.findViewById(R.id.transaction_item_desc1);
            tvDesc2 = itemView.findViewById(R.id.transaction_item_desc2);
            tvDesc3 = itemView.findViewById(R.id.transaction_item_desc3);
            tvDesc4 = itemView.findViewById(R.id.transaction_item_desc4);
            tvDesc5 = itemView.findViewById(R.id.transaction_item_desc5);
            imageView = itemView.findViewById(R.id.money_indicator);
        }
    }


}
