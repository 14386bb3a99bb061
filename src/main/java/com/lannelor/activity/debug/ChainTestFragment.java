/*
 * A debug screen that loads option-chain expirations for a typed contract id and then loads the
 * strike contracts of a chosen expiration. The request button calls requestExpirations, which asks
 * a new OptionChainDataModel for expirations; its ok callback stores the model and list, then
 * refreshes the upper list on the UI thread. Tapping a row calls onExpirationSelected, which takes
 * the page at the same index and enables the contracts button. requestContracts asks that page for
 * contracts, and its callback refreshes the lower list. Both adapters read m_expirations and
 * m_contracts directly, so each time either field is replaced, notifyDataSetChanged must follow.
 */
package com.lannelor.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chain.IOkFailCallback;
import chain.OptionChainDataModel;
import chain.OptionChainExpirationData;
import chain.OptionChainPageData;
import chain.OptionChainStrikeContractsData;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.connection.util.BaseUtils;

import contract.SecType;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class ChainTestFragment extends BaseFragment {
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
        View view = inflater.inflate(R.layout.chain_test, container, false);

        view.findViewById(R.id.request_expirations).setOnClickListener(view1 -> requestExpirations());
        m_requestContractsBtn = view.findViewById(R.id.request_contracts);
        m_requestContractsBtn.setOnClickListener(view1 -> requestContracts());
        // The contracts button stays disabled until onExpirationSelected has set m_selectedPage.
        m_requestContractsBtn.setEnabled(false);


        m_loadedContractsTv = view.findViewById(R.id.loaded_contracts);

        m_expirationsList = view.findViewById(R.id.expirations);
        m_expirationsList.setLayoutManager(new LinearLayoutManager(getContext()));
        m_expirationsList.setAdapter(new ExpirationsAdapter());

        m_contractsList = view.findViewById(R.id.contracts);
        m_contractsList.setLayoutManager(new LinearLayoutManager(getContext()));
        m_contractsList.setAdapter(new ContractsAdapter());

        return view;
    }

    /**
     * Holds the model from the last successful expiration request; onExpirationSelected reads its
     * pages(), so this is null until the first ok().
     */
    private OptionChainDataModel m_optionChainDataModel;
    /**
     * Both lists start empty so the adapters report 0 rows before anything is loaded.
     */
    private List<OptionChainExpirationData> m_expirations = new ArrayList<>();
    private List<OptionChainStrikeContractsData> m_contracts = new ArrayList<>();

    @NonNull
    @Override
    public String toString() {
        return "Chain";
    }

    private void requestExpirations() {
        final String conId = ((EditText) rootView().findViewById(R.id.conidex)).getText().toString().trim();

        // A blank id (after trim) that BaseUtils.isNull rejects sends no request and leaves the
        // status text unchanged.
        if (BaseUtils.isNull(conId))
            return;

        ((TextView) rootView().findViewById(R.id.loaded_expirations)).setText("loading expirations...");

        // The model replaces the old one only when its expirations arrive, so pages() and
        // expirations() used later come from the same request.
        final OptionChainDataModel model = new OptionChainDataModel(conId, null, SecType.OPT.key(), null);

        // ok() assigns the fields on whatever thread runs the callback and passes only the view
        // updates to runOnUiThread.
        model.requestExpirations(false,
                new IOkFailCallback() {
                    @Override
                    public void ok() {
                        m_optionChainDataModel = model;
                        m_expirations = model.expirations();
                        S.err("loaded " + m_expirations.size() + " expirations: " + m_expirations);
                        runOnUiThread(() -> onExpirationsLoaded());
                    }

                    @Override
                    public void fail(String error) {
                        // Failure is only logged, so the status text stays at "loading
                        // expirations...".
                        S.err("fail: " + error);
                    }
                });
    }

    private void onExpirationsLoaded() {
        final TextView loadedTv = rootView().findViewById(R.id.loaded_expirations);
        loadedTv.setText("loaded " + m_expirations.size() + " expirations");
        // The adapter reads m_expirations itself, and ok() replaced that list, so the whole list
        // is redrawn.
        m_expirationsList.getAdapter().notifyDataSetChanged();
    }

    //region Expirations

    private RecyclerView m_expirationsList;
    private RecyclerView m_contractsList;
    private View m_requestContractsBtn;
    private TextView m_loadedContractsTv;

    /**
     * The selected expiration and its page share the same index in the model.
     */
    private OptionChainExpirationData m_selectedExpiration;
    private OptionChainPageData m_selectedPage;

    /**
     * Lists m_expirations with one row per expiration, showing id, date, regular flag and trading
     * class.
     */
    public class ExpirationsAdapter extends RecyclerView.Adapter<ExpirationsAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public final TextView m_id;
            public final TextView m_date;
            public final TextView m_regular;
            public final TextView m_tradingClass;
            public int m_position;

            public MyViewHolder(View view) {
                super(view);
                m_id = view.findViewById(R.id.id);
                m_date = view.findViewById(R.id.date);
                m_regular = view.findViewById(R.id.regular);
                m_tradingClass = view.findViewById(R.id.tradingClass);

                // The click reads m_position when it happens, and setData rewrites it on every
                // bind, so a recycled holder reports the row it now shows.
                view.setOnClickListener(view1 -> onExpirationSelected(m_position));
            }

            private void setData(int position) {
                m_position = position;
                OptionChainExpirationData expiration = m_expirations.get(position);
                m_id.setText(expiration.id());
                m_date.setText(expiration.date());
                m_regular.setText("regular=" + expiration.regular());
                m_tradingClass.setText(expiration.tradingClass());
            }
        }


        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.chain_test_expiration_row, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.setData(position);
        }

        @Override
        public int getItemCount() {
            return m_expirations.size();
        }
    }

    /**
     * Relies on pages() being indexed like expirations(). For example, tapping row 2 selects the
     * third expiration and pages().get(2).
     */
    private void onExpirationSelected(int position) {
        m_selectedExpiration = m_expirations.get(position);
        final String id = m_selectedExpiration.id();
        ((TextView) rootView().findViewById(R.id.selected)).setText(id);
        m_selectedPage = m_optionChainDataModel.pages().get(position);
        List<OptionChainStrikeContractsData> conts = m_selectedPage.contractsData();
        // When the page has no contracts data (null), an empty list is used so getItemCount() can
        // still call size().
        m_contracts = null == conts ? new ArrayList<>() : conts;
        m_contractsList.getAdapter().notifyDataSetChanged();
        // Clears the count left from a previously selected page.
        m_loadedContractsTv.setText("");
        m_requestContractsBtn.setEnabled(true);
    }

    /**
     * Does nothing until an expiration has been selected.
     */
    private void requestContracts() {
        if (null != m_selectedPage) {
            m_loadedContractsTv.setText("loading contracts...");
            final OptionChainPageData page = m_selectedPage;
            page.requestContracts(new IOkFailCallback() {
                @Override
                public void ok() {
                    // This reads the page captured at click time, and the reply is ignored if
                    // another expiration was picked before it arrived.
                    if (page != m_selectedPage) {
                        return;
                    }
                    // m_contracts is replaced with the page's list, which the adapter then reads
                    // at bind time.
                    m_contracts = page.contractsData();
                    S.err("loaded " + m_contracts.size() + " contracts: " + m_contracts);
                    runOnUiThread(() -> onContractsLoaded());
                }

                @Override
                public void fail(String error) {
                    // Failure is only logged, so the status text stays at "loading contracts...".
                    S.err("fail: " + error);
                }
            });
        }
    }

    private void onContractsLoaded() {
        m_contractsList.getAdapter().notifyDataSetChanged();
        m_loadedContractsTv.setText("loaded " + m_contracts.size() + " contracts");
    }

    /**
     * Lists m_contracts with one row per strike, showing the strike, call and put text.
     */
    public class ContractsAdapter extends RecyclerView.Adapter<ContractsAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public final TextView m_strike;
            public final TextView m_call;
            public final TextView m_put;

            public MyViewHolder(View view) {
                super(view);
                m_strike = view.findViewById(R.id.strike);
                m_call = view.findViewById(R.id.call);
                m_put = view.findViewById(R.id.put);
            }

            /**
             * Reads m_contracts at bind time, so the rows follow whichever list was last assigned.
             */
            private void setData(int position) {
                OptionChainStrikeContractsData cont = m_contracts.get(position);
                m_strike.setText(cont.strike());
                m_call.setText(cont.call());
                m_put.setText(cont.put());
            }
        }


        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.chain_test_contract_row, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.setData(position);
        }

        @Override
        public int getItemCount() {
            return m_contracts.size();
        }
    }

    //endregion
}
