/*
 * Binds each DreamPlayer to a tile that shows a shortened name, a colour scheme chosen by which
 * side of the match the player's team is on, an optional role tag, a portrait looked up by the
 * player's id and the player's points. The list is held as passed and read directly by binding and
 * item count.
 */
package com.ne.prediction11.ui.teams;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ne.prediction11.R;
import com.ne.prediction11.data.model.DreamPlayer;

import java.util.List;

public class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.ViewHolder> {

    private Context context;
    /**
     * The reference given to the constructor, not a copy; changes to that list show on the next
     * bind.
     */
    List<DreamPlayer> dreamPlayers;

    public PlayerAdapter(Context context, List<DreamPlayer> dreamPlayers) {
        this.context = context;
        this.dreamPlayers = dreamPlayers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.player, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        DreamPlayer dreamPlayer = dreamPlayers.get(position);

        // Names longer than 11 characters are cut to their first 8 plus "...", so a shown name is
        // at most 11 characters; names of up to 11 stay whole.
        if(dreamPlayer.getName().length()>11){
            String name = dreamPlayer.getName().substring(0,8)+"...";
            holder.textView.setText(name);
        }else {
            holder.textView.setText(dreamPlayer.getName());
        }
        // Team 1 when the match text begins with the player's team text, otherwise team 2; only
        // these two values reach the switch.
        int team = dreamPlayer.getMatch().startsWith(dreamPlayer.getTeam()) ? 1 : 2;
        switch (team) {
            case 1:
                holder.textView.setBackgroundResource(R.drawable.player_text_bg_white);
                holder.textView.setTextColor(Color.BLACK);
                // Both branches set the role visibility because recycled holders keep the state of
                // the last player bound.
                if(dreamPlayer.getAttribute()!=null) {
                    holder.roleView.setVisibility(View.VISIBLE);
                    holder.roleView.setText(dreamPlayer.getAttribute().name());
                    holder.roleView.setBackgroundResource(R.drawable.ic_team_1_tag);
                    holder.roleView.setTextColor(Color.BLACK);
                }else{
                    holder.roleView.setVisibility(View.GONE);
                }
                break;
            case 2:
                holder.textView.setBackgroundResource(R.drawable.player_text_bg_black);
                holder.textView.setTextColor(Color.WHITE);
                if(dreamPlayer.getAttribute()!=null) {
                    holder.roleView.setVisibility(View.VISIBLE);
                    holder.roleView.setText(dreamPlayer.getAttribute().name());
                    holder.roleView.setBackgroundResource(R.drawable.ic_team_2_tag);
                    holder.roleView.setTextColor(Color.WHITE);
                }else{
                    holder.roleView.setVisibility(View.GONE);
                }
                break;
        }
        // A drawable named after the player's id is used when one exists; getIdentifier returns 0
        // otherwise, and the default player image is used.
        int resourceId = context.getResources().getIdentifier(dreamPlayer.getId(), "drawable", context.getPackageName());
        if(resourceId==0){
            resourceId=context.getResources().getIdentifier("ic_default_player", "drawable", context.getPackageName());
        }
        holder.imageView.setImageResource(resourceId);
        holder.playerCredit.setText(dreamPlayer.getPoint());
    }

    @Override
    public int getItemCount() {
        return dreamPlayers.size();
    }

    /**
     * Caches the four views of a player tile so binding avoids repeated lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView roleView;
        private TextView textView;
        private ImageView imageView;
        private TextView playerCredit;

        public ViewHolder(View itemView) {
            super(itemView);

            roleView= itemView.findViewById(R.id.role);
            textView = itemView.findViewById(R.id.grid_player_label);
            imageView  = itemView.findViewById(R.id.grid_player_image);
            playerCredit = itemView.findViewById(R.id.player_credit);
        }
    }
}
