/*
 * An adapter base whose view holders bind themselves. After SelectableAdapter's own binding,
 * onBindViewHolder fetches the item for the position with getData and hands it to the holder's
 * typed onBindViewHolder. The constructors only forward to SelectableAdapter, and the two-id form
 * passes false for abbreviate.
 */
package com.lannelor.shared.ui;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

public abstract class MultiViewTypeAdapter<T, VH extends MultiViewTypeAdapter.ViewHolder>
    extends SelectableAdapter<T, VH> {

    public MultiViewTypeAdapter() {
        super();
    }

    public MultiViewTypeAdapter(@IdRes int viewResourceId,
                                @IdRes int viewId) {
        this(viewResourceId, viewId, false);
    }

    public MultiViewTypeAdapter(@IdRes int viewResourceId,
                                @IdRes int viewId,
                                boolean abbreviate) {
        super(viewResourceId, viewId, abbreviate);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // The base binding runs first, so the typed bind sees the holder after it.
        super.onBindViewHolder(holder, position);
        T data = getData(position);
        holder.onBindViewHolder(data);
    }

    public abstract static class ViewHolder<D> extends SelectableAdapter.ViewHolder {
        public ViewHolder(View view, @NonNull SelectableAdapter ownerAdapter) {
            super(view, ownerAdapter);
        }

        public ViewHolder(View view, View selectableView, @NonNull SelectableAdapter ownerAdapter) {
            super(view, selectableView, ownerAdapter);
        }

        public abstract void onBindViewHolder(D object);
    }
}
