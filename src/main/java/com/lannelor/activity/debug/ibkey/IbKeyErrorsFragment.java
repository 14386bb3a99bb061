/*
 * Shows every IbKeyError in a RecyclerView and forwards the error of a tapped row to the
 * registered listener. The listener is set from outside, by the controller, including after
 * restoration; a tap with no listener set is ignored.
 */
package com.lannelor.activity.debug.ibkey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.IbKeyError;
import com.lannelor.shared.ui.SelectableAdapter;

public class IbKeyErrorsFragment extends IbKeyBaseFragment {

  private OnIbKeyErrorsFragmentListener m_listener;

  @Override public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
    // do nothing
  }

  @Nullable @Override
  public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState) {
    //create fragment's view
    View contentView = inflater.inflate(R.layout.ibkey_errors_fragment, container, false);
    RecyclerView errorsView = contentView.findViewById(R.id.errorsRecyclerView);
    errorsView.setHasFixedSize(true);

    // A new adapter is built each time the view is created, but its rows come from the enum, so
    // the list contents are the same every time.
    SelectableAdapter<IbKeyError, IbKeyErrorAdapter.ViewHolder> errorsAdapter = new IbKeyErrorAdapter(getActivity());
    errorsView.setAdapter(errorsAdapter);
    errorsAdapter.setOnItemClickListener(
      new SelectableAdapter.OnItemClickListener<IbKeyError>() {
        @Override public void onItemClick(SelectableAdapter adapter, IbKeyError error, View exactItem) {
          // The listener is assigned after construction, so it can still be null when a row is
          // tapped.
          if (m_listener != null)
            m_listener.onErrorSelected(error);
        }
      });

    return contentView;
  }

  public void setOnIbKeyErrorsFragmentListener(OnIbKeyErrorsFragmentListener listener) {
    m_listener = listener;
  }

  public interface OnIbKeyErrorsFragmentListener {
    void onErrorSelected(IbKeyError error);
  }
}
