/*
 * List screen that fills a RecyclerView from a database Cursor. The content is the recycler_main
 * layout, whose RecyclerView gets a vertical LinearLayoutManager and the one CursorAdapter created
 * with the activity. Rows only ever arrive through swapCursor. Each row inflates feed_item and
 * binds the cursor's title, description and pubdate columns by name.
 */
package com.ixtaren.yelyelpramuka;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A list screen whose rows are the rows of a cursor: title, description and date.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
    private final CursorAdapter adapter = new CursorAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls setContentView, so the recycler view exists by the next line.
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.recycler_main);
    }

    /**
     * Shows the cursor's rows; null empties the list. The old cursor is closed.
     */
    public void swapCursor(Cursor cursor) {
        // Handing in the cursor already shown must not close it, since it stays in use.
        if (adapter.cursor != null && adapter.cursor != cursor) {
            adapter.cursor.close();
        }
        adapter.cursor = cursor;
        // Every row is rebound; there is no per-row change tracking.
        adapter.notifyDataSetChanged();
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView date;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            date = itemView.findViewById(R.id.date);
        }
    }

    /**
     * The adapter holds the cursor given to swapCursor until the next swap, which closes it.
     */
    static class CursorAdapter extends RecyclerView.Adapter<RowHolder> {
        Cursor cursor;

        @Override
        public int getItemCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // Binding moves the one shared cursor, so its position afterwards is the last row
            // drawn. getColumnIndexOrThrow throws IllegalArgumentException if a named column is
            // missing.
            cursor.moveToPosition(position);
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        }
    }
}
