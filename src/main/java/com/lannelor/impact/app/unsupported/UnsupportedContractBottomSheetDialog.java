/*
 * Shows one bottom sheet saying a contract cannot be traded, built from a quote record, a position
 * or a bare cash symbol. The static showDialog overloads put either a ContractSelectedParcelable
 * or the symbol into the fragment arguments. onCreateViewGuarded reads them back before the base
 * class inflates the layout and fills the texts. A static s_dialogOpen flag, set when the sheet is
 * shown and cleared in onDismiss, drops further show requests while a sheet is up. The title,
 * subtitle and message come from the contract or cash symbol, and an optional button opens the
 * parent app.
 */
package com.lannelor.impact.app.unsupported;

import amc.persistent.QuotePersistentItem;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractInfo;
import contract.SecType;

import control.AllowedFeatures;
import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import portfolio.Position;

public class UnsupportedContractBottomSheetDialog extends ImpactBaseUnsupportedBottomSheetDialog {
    public static final String TAG = "UNSUPPORTED_CONTRACT_DIALOG";

    /**
     * Shared by all instances; while it is true, every showDialog call returns without showing
     * anything.
     */
    private static boolean s_dialogOpen;

    private String m_cashSymbol;
    private ContractSelectedParcelable m_contract;
    private String m_title;

    public static void showDialog(FragmentActivity activity, Record record) {
        // Copies record fields into a quote item; the symbol is taken from the contract details'
        // underlying, not from a record symbol.
        showDialog(activity, new ContractSelectedParcelable(
                new QuotePersistentItem.Builder(new ConidEx(record.conidExch()))
                        .underlying(record.underlying())
                        .companyName(record.companyName())
                        .secType(record.secType())
                        .symbol(record.contractDetails().underlying())
                        .description(record.contractDescription1(), record.contractDescription2(), record.contractDescription3(), record.contractDescription4())
                        .listingExch(record.getExchangeOrListingExchange())
                        .extPosHolder(record.extPosHolder())
                        .isEventTrading(record.isEventTrading())
                        .build()));
    }

    public static void showDialog(FragmentActivity activity, Position position) {
        // Only a position with none of the three cash flags goes the contract route. If any flag
        // is set, for example a base-currency position, only the symbol is passed, and the sheet
        // shows the symbol as its title and the cash label as its subtitle.
        if (!position.isCloseCashActionAllowed() && !position.isBaseCurrencyPosition() && !position.isCloseCashActionDisabled()) {
            showDialog(activity, ContractSelectedParcelable.createFromPosition(position));
        } else {
            // special case for cash pairs
            showDialog(activity, position.symbol());
        }
    }

    private static void showDialog(FragmentActivity activity, ContractSelectedParcelable parcel) {
        // The flag is set before show(), so a second call made before this sheet appears is also
        // ignored.
        if (s_dialogOpen) {
            return;
        }

        s_dialogOpen = true;
        UnsupportedContractBottomSheetDialog dialog = new UnsupportedContractBottomSheetDialog();
        Bundle args = new Bundle();
        // Each dialog gets exactly one of the two argument keys; onCreateViewGuarded requires at
        // least one of them.
        args.putParcelable("com.lannelor.contractdetails.data", parcel);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    private static void showDialog(FragmentActivity activity, String symbol) {
        if (s_dialogOpen) {
            return;
        }

        s_dialogOpen = true;
        UnsupportedContractBottomSheetDialog dialog = new UnsupportedContractBottomSheetDialog();
        Bundle args = new Bundle();
        args.putString("com.lannelor.activity.symbol", symbol);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    public static FlagsHolder requiredMktData() {
        // Lists the market data fields that title and subTitle read from the contract: security
        // type, symbol and descriptions 1, 2 and 4.
        return new FlagsHolder(MktDataField.SEC_TYPE, MktDataField.SYMBOL,
                MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2, MktDataField.CONTRACT_DESCRIPTION_4);
    }

    @Override
    public String title() {
        // Computed once and cached in m_title; a contract description takes priority over the cash
        // symbol. With neither, the result stays null and the base class leaves the title view
        // unchanged.
        if (BaseUtils.isNull(m_title)) {
            if (m_contract != null) {
                m_title = ContractInfo.getDescription(m_contract.contractInfo().conidEx(), m_contract.contractInfo().secType(), m_contract.contractInfo().symbol(),
                        m_contract.contractInfo().description1(), m_contract.contractInfo().description2(), m_contract.contractInfo().description4(), m_contract.contractInfo().isEventTrading()).toString();
            } else if (BaseUtils.isNotNull(m_cashSymbol)) {
                m_title = m_cashSymbol;
            }
        }

        return m_title;
    }

    @Override
    public String subTitle() {
        if (m_contract != null) {
            SecType type = SecType.get(m_contract.contractInfo().secType());

            // Combos (BAG) get a localized combo label instead of the type's display name.
            if (type != SecType.BAG) {
                return type.displayName();
            } else {
                return L.getString(R.string.IMPACT_COMBO_CONTRACT);
            }
        } else if (BaseUtils.isNotNull(m_cashSymbol)) {
            // Cash-symbol dialogs show the cash row label as their subtitle.
            return L.getString(R.string.PORTFOLIO_CASH_ROW_CASH);
        }

        return null;
    }

    @Override
    public String message() {
        // The checks run in order: the white-labeled UI flag first, then the index case, then a
        // generic text that embeds title(), so a contract titled X gets a message containing X.
        if (AllowedFeatures.useHsbcUi()) {
            return L.getWhiteLabeledString(R.string.HSBC_CONTRACT_NOT_ELIGIBLE_FOR_TRADE, "${mobileTws}");
        } else if (isIndexContract()) {
            return L.getString(R.string.IMPACT_INDEX_NOT_ELIGIBLE_FOR_TRADE);
        } else {
            return L.getString(R.string.IMPACT_CONTRACT_NOT_ELIGIBLE_FOR_TRADE, title());
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // The fields are filled here because onViewCreated, which runs after inflation, reads them
        // through title, subTitle and message. Missing arguments fail at once with
        // IllegalStateException instead of producing an empty sheet.
        Bundle bundle = getArguments();

        if (bundle != null) {
            m_contract = ContractSelectedParcelable.getFromBundle(bundle);
            m_cashSymbol = bundle.getString("com.lannelor.activity.symbol");

            if (m_contract == null && BaseUtils.isNull(m_cashSymbol)) {
                throw new IllegalStateException("UnsupportedContractBottomSheetDialog should have one of mandatory arguments: com.lannelor.contractdetails.data or com.lannelor.activity.symbol");
            }
        } else {
            throw new IllegalStateException("UnsupportedContractBottomSheetDialog should have arguments!");
        }

        return super.onCreateViewGuarded(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button openParentAppBtn = view.findViewById(R.id.openATWS);

        if (openParentAppBtn != null) {
            openParentAppBtn.setText(openATWSText());
            // The button is hidden when no parent package name is set. A click opens the parent
            // app or its market page, then dismisses the sheet.
            openParentAppBtn.setVisibility(hasParentATWSPackage() ? View.VISIBLE : View.GONE);
            openParentAppBtn.setOnClickListener(v -> {
                openATWSorGooglePlay(getActivity());

                dismiss();
            });
        }
    }

    private boolean isIndexContract() {
        // Cash-symbol dialogs have no contract, so they always get the generic message.
        return m_contract != null && SecType.get(m_contract.getSecType()) == SecType.IND;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Resets the shared guard; without this, no later showDialog call could open a sheet
        // again.
        s_dialogOpen = false;
    }

    @Override
    public int layoutResId() {
        // Must contain the openATWS button and the title, subtitle and message ids for every part
        // of the sheet to be filled.
        return R.layout.impact_not_supported_contract;
    }
}
