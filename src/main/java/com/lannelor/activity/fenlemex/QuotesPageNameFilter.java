/*
 * Rejects an edit to a name field when the resulting text would be too long, and shows a short
 * toast explaining why.
 */
package com.lannelor.activity.fenlemex;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

import utils.StringUtils;

public class QuotesPageNameFilter implements InputFilter {

   public final Context m_context;

   public QuotesPageNameFilter(Context context) {
      m_context = context;
   }

   @Override
   public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

      StringBuilder result = new StringBuilder();
      result.append(dest.subSequence(0, dstart));
      result.append(source);
      result.append(dest.subSequence(dend, dest.length()));

      final String escapedUnicodeResult = StringUtils.decodeAndEscapeUnicode(result.toString());
      // There are two limits: 32 characters of raw text, or 160 characters once decoded and
      // Unicode-escaped. An entry fails if it breaks either one.
      if (result.length() > 32 || escapedUnicodeResult.length() > 160) {
         Toast.makeText(m_context, L.getString(R.string.WATCHLIST_NAME_TOO_LONG), Toast.LENGTH_SHORT).show();
         // Under the InputFilter contract, returning "" replaces the inserted text with nothing,
         // so the edit is dropped.
         return "";
      }

      // Null tells InputFilter to accept the edit unchanged.
      return null;
   }
}
