/*
 * Binds a list of missions into rows and keeps a reference to the caller's list until setItems
 * swaps in another. Each bind reads the mission at that position, sets its texts and the Join
 * visibility, and wires both taps to the listener. The Join callback writes the result back into
 * the mission and redraws just that row.
 */
package info.zenrator.zenrator;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.zenrator.zenrator.Fragment.MissionFragment.OnListFragmentInteractionListener;
import info.zenrator.zenrator.data.Mission;

import java.util.ArrayList;

/**
 * Rows of missions with their name, description and a Join button that is hidden once joined; a
 * tap on a row or on Join goes to the listener.
 */
public class MissionRecyclerViewAdapter extends RecyclerView.Adapter<MissionRecyclerViewAdapter.ViewHolder> {
    private ArrayList<Mission> mItems;
    private final OnListFragmentInteractionListener mListener;

    public MissionRecyclerViewAdapter(ArrayList<Mission> items, OnListFragmentInteractionListener listener) {
        mItems = items;
        mListener = listener;
    }

    /**
     * Replaces the list by reference and redraws every row, since the adapter cannot tell which
     * rows changed.
     */
    public void setItems(ArrayList<Mission> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mission, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Mission mission = mItems.get(position);
        holder.mName.setText(mission.name);
        holder.mDescription.setText(mission.description);
        // Visibility is set both ways on every bind, because a recycled row may still carry the
        // state of the mission it showed before.
        holder.mJoin.setVisibility(mission.subscribed ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(v -> mListener.onMissionClick(mission));
        holder.mJoin.setOnClickListener(v -> mListener.onMissionJoin(mission, success -> {
            mission.subscribed = success;
            // The position is looked up when the answer arrives rather than captured at bind time,
            // because the row may have moved in the meantime. A false result leaves Join on
            // screen.
            notifyItemChanged(mItems.indexOf(mission));
        }));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mName;
        public final TextView mDescription;
        public final View mJoin;

        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.missionName);
            mDescription = (TextView) view.findViewById(R.id.missionDescription);
            mJoin = view.findViewById(R.id.buttonJoin);
        }
    }
}
