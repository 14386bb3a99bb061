/*
 * Recycler adapter that lists one row per KeyCallbackError constant, each wrapped once in an
 * IbKeyError when the adapter is constructed. A row shows the constant's name and its developer
 * description, while selection and click handling come from SelectableAdapter. Rows are stored in
 * values() order, so a row's position equals its constant's ordinal, which is how getPosition maps
 * an element back to its row.
 */
package com.lannelor.activity.debug.ibkey;

import AlvoVik.KeyCallbackError;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lannelor.handydsa.R;
import com.lannelor.ibkey.IbKeyError;
import com.lannelor.shared.ui.SelectableAdapter;

public class IbKeyErrorAdapter extends SelectableAdapter<IbKeyError, IbKeyErrorAdapter.ViewHolder> {
  public final LayoutInflater m_inflater;
  public final IbKeyError[] m_errors;

  public IbKeyErrorAdapter(Context context) {
    super(0, 0);
    KeyCallbackError[] errors = KeyCallbackError.values();

    m_errors = new IbKeyError[errors.length];
    // values() returns constants in declaration order, so index i holds the constant whose ordinal
    // is i; getPosition depends on this.
    for (int i = 0; i < errors.length; i++) {
      m_errors[i] = new IbKeyError(errors[i]);
    }

    m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }


  @NonNull @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = m_inflater.inflate(R.layout.ibkey_errors_recycler_view_item, parent, false);
    return new ViewHolder(view, this);
  }

  public static class ViewHolder extends SelectableAdapter.ViewHolder {
    public final TextView m_nameTV;
    public final TextView m_descriptionTV;

    public ViewHolder(View view, SelectableAdapter adapter) {
      super(view, adapter);

      m_nameTV = view.findViewById(R.id.nameTextView);
      m_descriptionTV = view.findViewById(R.id.descriptionTextView);
    }
  }

  @Override public void onBindViewHolder(ViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);

    IbKeyError error = m_errors[position];

    holder.m_nameTV.setText(error.getKeyCallbackError().name());
    holder.m_descriptionTV.setText(error.getDevDescription());
  }

  @Override
  public int getPosition(IbKeyError element) {
    // null maps to -1, meaning not listed; the third declared constant maps to 2.
    return element == null ? -1 : element.getKeyCallbackError().ordinal();
  }

  @Override
  public int getItemCount() {
    return m_errors.length;
  }

  @Override
  public IbKeyError getData(int position) {
    // There is no bounds check, so position must lie in 0 to getItemCount() - 1.
    return m_errors[position];
  }
}
