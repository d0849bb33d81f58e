/*
 * Binds the file browser's path segments to a RecyclerView, one clickable label per folder. Taps
 * are passed back through OnItemClickListener, so the browser decides what opening a folder does.
 * The list is kept by reference and read on every bind, so the owner must notify the adapter after
 * changing it.
 */
package com.pridavex.bumblebeemobile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridavex.bumblebeemobile.R;

import java.io.File;
import java.util.List;

/**
 * The file browser's path bar: one element per folder of the current path, the first one named
 * by the base path string (the root "/" by itself). A tap hands the element's folder to the
 * listener.
 */
public class PathListAdapter extends RecyclerView.Adapter<PathListAdapter.ViewHolder> {

    /**
     * Receives the File of the tapped path element.
     */
    public interface OnItemClickListener {
        void onItemClick(File file);
    }

    private final List<File> paths;

    private final OnItemClickListener listener;

    public PathListAdapter(List<File> paths, OnItemClickListener listener) {
        this.paths = paths;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_path, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final File file = paths.get(position);
        String name;
        // The root check runs before the position check, so "/" shows as "/" even at position 0.
        // Otherwise the first element shows the base path string and the others show their last
        // name segment, e.g. a second element for a Download folder shows "Download".
        if (file.getPath().equals("/")) {
            name = "/";
        } else if (position == 0) {
            name = holder.name.getContext().getString(R.string.file_browser_page_base_path);
        } else {
            name = file.getName();
        }
        holder.name.setText(name);
        // Set on every bind because holders are reused for other positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(file);
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    /**
     * Looks up the label once per holder instead of once per bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_path_name);
        }
    }
}
