/*
 * Shows facts from a database cursor in a RecyclerView, one row per cursor row, each with a photo
 * thumbnail, a status icon and either the matched place or a message. Column indices are looked up
 * once in the constructor. Each bind moves the cursor to its row and reads a Fact from it through
 * the app's database. Item ids come from the _id column, which backs the stable ids the adapter
 * declares.
 */
package info.zenrator.zenrator.View;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.data.Fact;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Fact}.
 */
public class PhotoRecyclerViewAdapter extends RecyclerView.Adapter<PhotoRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "PhotoRVA";
    private final App mApp;
    private Cursor mCursor;
    /**
     * Column positions in the cursor; getColumnIndex gives -1 for a missing column.
     */
    private int idxId, idxTitle, idxCode, idxAddress;

    public PhotoRecyclerViewAdapter(Cursor cursor, App app) {
        mCursor = cursor;
        mApp = app;
        idxId = cursor.getColumnIndex("_id");
        idxTitle = cursor.getColumnIndex("place");
        idxCode = cursor.getColumnIndex("code");
        idxAddress = cursor.getColumnIndex("address");
        // Stable ids let RecyclerView keep views matched to rows by _id across
        // notifyDataSetChanged.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The shared cursor is moved on every bind, so its position holds only until the next bind
        // or getItemId call.
        mCursor.moveToPosition(position);

        holder.mItem = mApp.getDataBase().readFact(mCursor);

        // Order of checks: a missing place name wins over a drafted status, and only rows that
        // have a place and are not drafted show title, code and address.
        if (mCursor.getString(idxTitle) == null) {
            holder.renderMessage(mApp.getString(R.string.fact_no_place));
        } else if(holder.mItem.status == Fact.STATUS_DRAFTED) {
            holder.renderMessage(mApp.getString(R.string.fact_unable_to_register));
        } else {
            holder.renderPlace(mCursor.getString(idxTitle), mCursor.getString(idxCode), mCursor.getString(idxAddress));
        }

        RequestOptions options = new RequestOptions().placeholder(statusToDrawable(holder.mItem.status));
        // Loading a null model makes Glide show the placeholder, here the drawable for the fact's
        // status. Going through Glide also clears any earlier request on the recycled view.
        Glide.with(holder.itemView.getContext())
                .load((String) null)
                .apply(options)
                .into(holder.mStatusIcon);

        RequestOptions options2 = new RequestOptions().centerCrop();
        Glide.with(holder.itemView.getContext())
                .load(holder.mItem.file)
                .apply(options2)
                .into(holder.mImage);
    }

    /**
     * Unknown status values fall back to the error icon.
     */
    private int statusToDrawable(int status) {
        switch (status) {
            case Fact.STATUS_REGISTERED: return R.drawable.ic_sync_white_48dp;
            case Fact.STATUS_UPLOADED: return R.drawable.ic_done_white_48dp;
            case Fact.STATUS_DRAFTED: return R.drawable.ic_sync_problem_white_48dp;
            default: return R.drawable.ic_error_outline_white_48dp;
        }
    }

    @Override
    public int getItemCount() {
        return mCursor.getCount();
    }

    /**
     * The column indices from the constructor are kept, so the new cursor must have the named
     * columns at the same positions.
     */
    public void changeCursor(Cursor cFacts) {
        mCursor = cFacts;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, returns -1 without moving the
        // cursor.
        if (position < 0) return -1;
        mCursor.moveToPosition(position);
        return mCursor.getLong(idxId);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public ImageView mStatusIcon;
        public ImageView mImage;
        public TextView mTitle;
        public TextView mCode;
        public TextView mAddress;
        public TextView mFrameMessage;
        public View mFramePlace;
        public Fact mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImage = (ImageView) view.findViewById(R.id.imageView);
            mTitle = (TextView) view.findViewById(R.id.placeTitle);
            mCode = (TextView) view.findViewById(R.id.placeCode);
            mAddress = (TextView) view.findViewById(R.id.placeAddress);
            mStatusIcon = (ImageView) view.findViewById(R.id.imageButton);
            mFrameMessage = (TextView) view.findViewById(R.id.frameMessage);
            mFramePlace = view.findViewById(R.id.frame_place);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        /**
         * renderPlace and renderMessage each show one of the two frames and hide the other, so a
         * recycled row never shows both.
         */
        public void renderPlace(String title, String code, String address) {
            mFrameMessage.setVisibility(View.GONE);
            mFramePlace.setVisibility(View.VISIBLE);
            mTitle.setText(title);
            // The code is shown with a leading '#', e.g. '42' becomes '#42'.
            mCode.setText("#" + code);
            mAddress.setText(address);
        }

        public void renderMessage(String message) {
            mFramePlace.setVisibility(View.GONE);
            mFrameMessage.setVisibility(View.VISIBLE);
            mFrameMessage.setText(message);
        }
    }
}
