/*
 * Wires the optional Save and Discard buttons of an activity layout to callbacks. Each button is
 * looked up by id and skipped when the layout lacks it, which leaves its field null.
 */
package com.lannelor.activity.base;

import android.view.View;
import android.widget.Button;

import com.lannelor.shared.R;
import com.connection.util.BaseUtils;

public class SaveDiscardButtonsAdapter {

  public final Button m_saveButton;
  public final Button m_discardButton;

  /**
   * The callbacks are final so the anonymous listeners below can capture them.
   */
  public SaveDiscardButtonsAdapter(View activityView, CharSequence saveCaption, final Runnable saveBtnCallback,
      CharSequence discardCaption, final Runnable discardBtnCallback)
  {
    m_saveButton = (Button) activityView.findViewById( R.id.saveButton);
    if (m_saveButton != null) {
      // A null caption keeps the text from the layout.
      if (BaseUtils.isNotNull( saveCaption)) {
        m_saveButton.setText( saveCaption);
      }

      // A null callback hides the button with GONE, so it takes no space, and no click listener is
      // set. For example, a save callback r with a null discard callback shows only Save, which
      // runs r on click.
      m_saveButton.setVisibility( saveBtnCallback != null ? View.VISIBLE : View.GONE);
      if (saveBtnCallback != null) {
        m_saveButton.setOnClickListener( new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            saveBtnCallback.run();
          }
        });
      }
    }

    m_discardButton = (Button) activityView.findViewById( R.id.discardButton);
    if (m_discardButton != null) {
      if (BaseUtils.isNotNull( discardCaption)) {
    	  m_discardButton.setText( discardCaption);
      }
      m_discardButton.setVisibility( discardBtnCallback != null ? View.VISIBLE : View.GONE);

      if (discardBtnCallback != null) {
        m_discardButton.setOnClickListener( new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            discardBtnCallback.run();
          }
        });
      }
    }
  }
}
