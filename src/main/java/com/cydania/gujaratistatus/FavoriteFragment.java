/*
 * Lists the favourite statuses in a RecyclerView backed directly by a database cursor, which is
 * opened when the view is created. onAttach must run first, because both the database path and the
 * inflater use the stored context. Tapping a row's bookmark tells the host activity that the
 * status is no longer a favourite, then swaps in a fresh query and redraws the list. The fragment
 * never writes the flag itself, so the fresh query drops the row only if the host has stored the
 * change before the callback returns. The database handle is closed in onDestroy.
 */
package com.cydania.gujaratistatus;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Lists the bookmarked statuses; removing a bookmark reports it to the host and drops the row.
 */
public class FavoriteFragment extends Fragment {
    /**
     * Holds the open result of getFavoriteStatuses. It is null until onCreateView, which
     * getItemCount allows for, and it is replaced after each removal.
     */
    private Cursor cursor;
    private Context context;
    /**
     * A new handle is opened each time the view is created.
     */
    StatusDatabase database;

    private FavoriteListener favoriteListener;

    public interface FavoriteListener{
        void onFavoriteChanged(int id, boolean isFavorite);
    }

    public FavoriteFragment() {
    }

    class FavoriteHolder extends RecyclerView.ViewHolder {
        private FavoriteHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row i of this adapter is cursor row i.
     */
    class FavoriteAdapter extends RecyclerView.Adapter<FavoriteHolder> {
        @NonNull
        @Override
        public FavoriteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FavoriteHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_message_page, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull FavoriteHolder holder, int position) {
            // All rows share one cursor, so it is moved to this row before any column is read.
            cursor.moveToPosition(position);
            // The id is captured for this row, so the click removes the status shown here even
            // after the cursor has moved on for other rows.
            final int id = cursor.getInt(cursor.getColumnIndex("id"));
            ((TextView) holder.itemView.findViewById(R.id.txt_sms))
                    .setText(cursor.getString(cursor.getColumnIndex("message")));
            FloatingActionButton favorite = holder.itemView.findViewById(R.id.float_favorite);
            favorite.setImageResource(R.drawable.ic_bookmark);
            // Every row here is a favourite, so the icon is always the filled bookmark and a click
            // only removes.
            favorite.setOnClickListener(v -> removeFavorite(id));
        }

        @Override
        public int getItemCount() {
            return cursor != null ? cursor.getCount() : 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_favorite, container, false);
        // The path is built from the application's files directory, so it does not depend on which
        // Context was attached.
        String dbPath = context.getApplicationContext().getFilesDir().getPath() + "/gujaratistatus.db";
        database = new StatusDatabase(dbPath);
        cursor = database.getFavoriteStatuses();
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new FavoriteAdapter());
        return list;
    }

    // The host stores the change; the list is then read again without that status.
    private void removeFavorite(int id) {
        if(favoriteListener != null)
            favoriteListener.onFavoriteChanged(id, false);
        // The old cursor is closed before the re-query replaces it, so each removal leaves only
        // one cursor open.
        cursor.close();
        cursor = database.getFavoriteStatuses();
        ((RecyclerView) getView()).getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        favoriteListener = null;
        database.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Removals reach the host only if it implements FavoriteListener. Otherwise a tap just
        // re-queries, and the row stays.
        if(context instanceof FavoriteListener)
            favoriteListener = (FavoriteListener) context;
        this.context = context;
    }
}
