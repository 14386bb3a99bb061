/*
 * Shows a set of pre-built buttons in a RecyclerView, one item per registered button type, ordered
 * by type number. addButton updates the type-to-button map and the sorted type list.
 * getItemViewType reports the type at a position, and onCreateViewHolder wraps the stored button
 * for that type, so binding has nothing to do.
 */
package com.lannelor.activity.contractdetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ButtonRecyclerViewAdapter extends RecyclerView.Adapter {

    public ArrayList m_currentTypes = new ArrayList();
    public HashMap m_buttons = new HashMap();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        return new ViewHolder((View)m_buttons.get(viewType));
    }

    public void onBindViewHolder(ViewHolder holder, int position) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return m_currentTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (int) m_currentTypes.get(position);
    }

    /**
     * Registering a button adds its type once, and passing null removes the type from the list:
     * adding 3 then 1 gives [1, 3], and null for 3 leaves [1]. The list is searched by index
     * because remove with an int argument removes by position, not by value.
     */
    public void addButton(int buttonType, Button button) {

        m_buttons.put(buttonType, button);

        if (button != null && !m_currentTypes.contains(buttonType))
            m_currentTypes.add(buttonType);
        else if (button == null) {
            for (int i = 0; i < m_currentTypes.size(); i++) {
                if ((int)m_currentTypes.get(i) == buttonType) {
                    m_currentTypes.remove(i);
                    break;
                }
            }
        }

        Collections.sort(m_currentTypes);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }
}
