/*
 * Builds Intents for the contract search activity supplied by the class provider. Each factory
 * starts from simpleQueryContractIntent and adds string-keyed extras that pick a mode: local
 * search, required derivative type, stocks scanner tab, inline search, redirect after selection,
 * add-quote or order creation. Some factories are layered, for example
 * searchIntentForOrderCreation extends queryContractIntentWithRedirect, so extras set lower down
 * are carried up unchanged.
 */
package com.lannelor.shared.util;

import android.content.Context;
import android.content.Intent;

import com.lannelor.impact.search.scanner.ScannerType;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.selectcontract.RedirectTarget;

import contract.SecType;

import java.io.Serializable;

public abstract class QueryContractStarter
{

    public static Intent simpleQueryContractIntent(Context ctx)
    {
        // Plain intent with no extras; the activity class is resolved on every call.
        return new Intent(ctx, SharedFactory.getClassProvider().getQueryContractActivity());
    }

    public static Intent queryContractWithLocalSearchIntent(Context ctx, String localSearchTxt,
                                                            Serializable localSearchMode)
    {
        Intent intent = simpleQueryContractIntent(ctx);
        intent.putExtra("com.lannelor.selectcontract.local_search_text", localSearchTxt);
        intent.putExtra("com.lannelor.selectcontract.local_search_mode", localSearchMode);
        return intent;
    }

    public static Intent queryContractWithRequiredDerivative(Context ctx, RedirectTarget redirectTarget,
                                                             SecType derivativeType)
    {
        Intent intent = simpleQueryContractIntent(ctx);
        // Both arguments must be non-null since key() and name() are called on them; the redirect
        // target travels as its enum name.
        intent.putExtra("com.lannelor.selectcontract.required_derivative_sec_type", derivativeType.key());
        intent.putExtra("com.lannelor.selectcontract.redirect_target", redirectTarget.name());
        return intent;
    }

    public static Intent queryContractStocksScannerTab(Context ctx)
    {
        Intent intent = simpleQueryContractIntent(ctx);
        // Sent as an ordinal, so the receiver depends on ScannerType's declaration order.
        intent.putExtra("com.lannelor.selectcontract.scanner_type",  ScannerType.STOCKS.ordinal());
        return intent;
    }

    public static Intent inlineSearchIntent(Context ctx, final String[] secTypeFilter, final String[] secTypeFilterSecondary, String companySearchSecTypes)
    {
        // Delegates with a null title, which is still stored under the title key.
        return inlineSearchIntent(ctx, secTypeFilter, secTypeFilterSecondary, companySearchSecTypes, null);
    }

    public static Intent inlineSearchIntent(Context ctx, final String[] secTypeFilter, final String[] secTypeFilterSecondary, String companySearchSecTypes, String title)
    {
        Intent intent = simpleQueryContractIntent(ctx);

        intent.putExtra("com.lannelor.form.selectcontract.secTypeFilter", secTypeFilter);
        intent.putExtra("com.lannelor.form.selectcontract.secTypeFilterSecondary", secTypeFilterSecondary);
        intent.putExtra("com.lannelor.form.selectcontract.companySearchSecTypes", companySearchSecTypes);
        // Inline search mode is always switched on here.
        intent.putExtra("com.lannelor.form.selectcontract.inlineSearchMode", true);
        intent.putExtra("com.lannelor.selectcontract.title", title);
        return intent;
    }

    //just combination of inline search and redirect target
    public static Intent inlineSearchIntentWithRedirect(Context ctx, final String[] secTypeFilter,
                                         final String[] secTypeFilterSecondary,
                                         String companySearchSecTypes,
                                         RedirectTarget redirectTarget)
    {

        // Uses the overload without a title, so the title extra is null.
        Intent intent = inlineSearchIntent(ctx, secTypeFilter, secTypeFilterSecondary, companySearchSecTypes);

        intent.putExtra("com.lannelor.selectcontract.redirect_target", redirectTarget.name());
        return intent;
    }

    /**
     * Unlike inlineSearchIntent, this sets no inline mode, secondary filter or title.
     */
    public static Intent queryContractIntentWithRedirect(Context ctx, final String[] secTypeFilter,
                                                   String companySearchSecTypes,
                                                   RedirectTarget redirectTarget)
    {
        Intent intent = simpleQueryContractIntent(ctx);

        intent.putExtra("com.lannelor.selectcontract.redirect_target", redirectTarget.name());
        intent.putExtra("com.lannelor.form.selectcontract.companySearchSecTypes", companySearchSecTypes);
        intent.putExtra("com.lannelor.form.selectcontract.secTypeFilter", secTypeFilter);

        return intent;
    }

    public static Intent addQuoteIntent(Context ctx, boolean transp, final String[] secTypeFilter,
                                        String contractQuery)
    {

        Intent intent = simpleQueryContractIntent(ctx);

        // Returns to the caller after selection, with an empty title and the given transparency; a
        // null contractQuery leaves that key absent.
        intent.putExtra("com.lannelor.form.selectcontract.returnToParent", true);
        intent.putExtra("com.lannelor.activity.transparent", transp);
        intent.putExtra("com.lannelor.form.selectcontract.secTypeFilter", secTypeFilter);
        intent.putExtra("com.lannelor.selectcontract.title", "");
        if (contractQuery != null)
        {
            intent.putExtra("com.lannelor.form.selectcontract.contractQuery", contractQuery);
        }
        return intent;
    }

    public static Intent searchIntentForOrderCreation(Context ctx,
                                                      final char side,
                                                      String contractQuery,
                                                      boolean inlineSearchMode)
    {
        // IND and BAG form the filter, company search types are the tradeable searchable types
        // encoded into one string, and selection redirects to ORDER_EDIT.
        Intent intent = queryContractIntentWithRedirect(ctx,
                new String[] { SecType.IND.toString(), SecType.BAG.toString() },
                SecType.encodeFromList(SecType.tradeableSearchableSecTypes()),
                RedirectTarget.ORDER_EDIT);

        if(contractQuery != null)
        {
            intent.putExtra("com.lannelor.form.selectcontract.contractQuery", contractQuery);
        }

        // Only 'B' or 'S' is stored, as a char extra; any other side leaves the key absent.
        if(side == 'B' || side == 'S')
        {
            intent.putExtra("com.lannelor.act.contractdetails.orderSide", side); //B or S
        }
        // Always written, false included.
        intent.putExtra("com.lannelor.form.selectcontract.inlineSearchMode", inlineSearchMode);

        return intent;
    }

}
