/*
 * A debug screen that lists the app's stored counters, one row per top-level key of the JSON text
 * from UserPersistentStorage.counters(). Each row shows that key's JSON object and offers buttons
 * to increase, reset or mark it processed. A row's buttons go through the holder's onClick to the
 * adapter's ClickListener. The listener maps the row's key to a CounterMgr.CounterType, calls
 * CounterMgr, then rereads all of the stored JSON and redraws the list. The adapter's snapshot
 * therefore changes only after a button action on this screen.
 */
package com.lannelor.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.app.CounterMgr;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CountersTestFragment extends BaseFragment {

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        View rv = inflater.inflate(layout(), container, false);
        RecyclerView rList = rv.findViewById(R.id.counters);
        rList.setLayoutManager(new LinearLayoutManager(getContext()));
        rList.setAdapter(new CountersAdapter());
        return rv;
    }

    public int layout() {
        return R.layout.counters_test;
    }

    @NonNull
    @Override
    public String toString() {
        return "App Counters";
    }

    public static class CountersAdapter extends RecyclerView.Adapter<CountersAdapter.MyViewHolder> {

        /**
         * A raw list of NamedJson, built when the adapter is created and replaced whole after each
         * action rather than edited.
         */
        public List m_data = readData();
        /**
         * Every action follows the same steps: resolve the type, call CounterMgr, reread the
         * storage, redraw. A row whose key matches no type does nothing.
         */
        public final ClickListener m_listener = new ClickListener() {
            @Override
            public void reset(int position) {
                CounterMgr.CounterType type = getType(position);
                if (null != type) {
                    CounterMgr.reset(type);
                    m_data = readData();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void increase(int position) {
                CounterMgr.CounterType type = getType(position);
                if (null != type) {
                    CounterMgr.increase(type);
                    m_data = readData();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void process(int position, boolean selected) {
                CounterMgr.CounterType type = getType(position);
                if (null != type) {
                    CounterMgr.processed(type, selected);
                    m_data = readData();
                    notifyDataSetChanged();
                }
            }

            public CounterMgr.CounterType getType(int position) {
                // The position comes from getAdapterPosition(), which can be NO_POSITION (-1)
                // during a layout change; such a click gives null and is ignored.
                if (position == RecyclerView.NO_POSITION)
                    return null;
                // Matches the row's JSON key against each type's counter name. A key with no
                // matching CounterType returns null.
                final NamedJson nj = (NamedJson) m_data.get(position);
                for (CounterMgr.CounterType type : CounterMgr.CounterType.values()) {
                    if (BaseUtils.equals(type.getCounterName(), nj.key()))
                        return type;
                }

                return null;
            }
        };

        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            /**
             * Holds the adapter's listener through a WeakReference; onClick drops the click once
             * the reference has been cleared.
             */
            public WeakReference listenerRef;
            public TextView m_jsonText;
            public CheckBox m_processCheck;
            public Button m_increase;
            public Button m_reset;
            public Button m_process;

            public MyViewHolder(View view, ClickListener listener) {
                super(view);
                listenerRef = new WeakReference(listener);
                m_jsonText = view.findViewById(R.id.data);
                m_processCheck = view.findViewById(R.id.process_check);
                m_increase = view.findViewById(R.id.increase);
                m_reset = view.findViewById(R.id.reset);
                m_process = view.findViewById(R.id.process);
                m_reset.setOnClickListener(this);
                m_increase.setOnClickListener(this);
                m_process.setOnClickListener(this);
            }

            public void data(NamedJson nj) {
                // Shows the whole counter object as its JSON text.
                m_jsonText.setText(nj.json().toString());
            }

            @Override
            public void onClick(View view) {
                ClickListener listener = (ClickListener) listenerRef.get();
                if (null == listener)
                    return;

                if (view.getId() == m_increase.getId()) {
                    listener.increase(getAdapterPosition()); // pass clicks to the adapter
                } else if (view.getId() == m_reset.getId()) {
                    listener.reset(getAdapterPosition()); // pass clicks to the adapter
                } else if (view.getId() == m_process.getId()) {
                    // The checkbox has no listener of its own; its state is read only here, so
                    // ticking it changes nothing until Process is pressed.
                    listener.process(getAdapterPosition(), m_processCheck.isChecked()); // pass clicks to the adapter
                }
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.counters_test_row, parent, false);

            return new MyViewHolder(itemView, m_listener);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.data((NamedJson) m_data.get(position));
        }

        @Override
        public int getItemCount() {
            return m_data.size();
        }

        /**
         * Parses the stored string and turns each key into a row. On a JSONException the stack
         * trace is printed and the rows collected so far are returned. For example, malformed text
         * yields an empty list, and a key whose value is not an object stops the loop at that key.
         */
        private List readData() {
            List lst = new ArrayList();

            try {
                JSONObject ji = new JSONObject(UserPersistentStorage.instance().counters());
                Iterator it = ji.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    lst.add(new NamedJson(key, ji.getJSONObject(key)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return lst;
        }
    }

    /**
     * Pairs a counter key with its JSON object, so the key can be mapped back to a CounterType.
     */
    public static class NamedJson {
        public final String m_key;
        public final JSONObject m_jsonObject;

        public NamedJson(String key, JSONObject json) {
            m_key = key;
            m_jsonObject = json;
        }

        public JSONObject json() {
            return m_jsonObject;
        }

        public String key() {
            return m_key;
        }
    }

    /**
     * Positions are adapter positions taken from getAdapterPosition() at click time.
     */
    public interface ClickListener {
        void reset(int position);

        void increase(int position);

        void process(int position, boolean selected);
    }
}
