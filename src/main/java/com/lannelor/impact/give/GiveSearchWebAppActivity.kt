/*
 * Hosts the Give search web app with a native search field in the title bar. While the activity is
 * resumed, each text change is forwarded to the fragment's searchTextChanged; the watcher is
 * removed in onPause, so no changes reach the fragment while paused. On resume, the field takes
 * the fragment's current hint, and 200 ms later a synthetic touch down and up is dispatched to it.
 * The fragment can also push a new hint through searchHintChanged.
 */
package com.lannelor.impact.give

import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.view.MotionEvent
import android.widget.Toast
import com.lannelor.handydsa.R
import com.lannelor.ui.AsciiEditText
import com.google.android.material.textfield.TextInputLayout
import widget.TextWatcherAdapter
import resources.ResourceStrings
import utils.ViewUtils

class GiveSearchWebAppActivity : BaseGiveWebAppActivity<GiveSearchWebAppFragment>() {
  override fun screenNameForFeedback(): String = "Give Search"

  /**
   * This is assigned in onCreateGuarded; reading it earlier throws.
   */
  lateinit var m_editor: AsciiEditText

  /**
   * A single watcher instance is kept so that the same object can be added on resume and removed
   * on pause.
   */
  val m_searchTextWatcherAdapter =
    object : TextWatcherAdapter() {
      override fun afterTextChanged(s: Editable) {
        fragment()?.searchTextChanged(s.toString())
      }
    }

  override fun onCreateGuarded(savedInstanceState: Bundle?) {
    super.onCreateGuarded(savedInstanceState)

    m_editor = findViewById(R.id.EditTextContractSelect)
    // Each character that AsciiEditText rejects produces its own long toast.
    m_editor.setInvalidCharacterListener(
      object : AsciiEditText.InvalidCharacterListener {
        override fun onInvalidCharacter(c: Char) {
          Toast.makeText(
            this@GiveSearchWebAppActivity,
            ResourceStrings.getString(R.string.INVALID_CHARACTER_WARNING),
            Toast.LENGTH_LONG,
          ).show()
        }
      },
    )

    // Clearing the text also fires the watcher while resumed, so the fragment receives an empty
    // search string.
    findViewById<TextInputLayout>(R.id.search_symbols).setEndIconOnClickListener {
      m_editor.setText("")
      ViewUtils.hideKeyboard(this, m_editor.windowToken)
    }
  }

  override fun onPause() {
    // The watcher is detached before super, so no text event reaches the fragment once the pause
    // has begun.
    m_editor.removeTextChangedListener(m_searchTextWatcherAdapter)
    super.onPause()
  }

  override fun onResumeGuarded() {
    super.onResumeGuarded()
    m_editor.addTextChangedListener(m_searchTextWatcherAdapter)
    // searchHint() falls back to the default, so a hint is applied whenever the fragment exists.
    fragment()?.searchHint()?.let {
      searchHintChanged(it)
    }
    // Simulate a tap on the editor (down, then up)
    m_editor.postDelayed(
      Runnable {
        // Both events are dispatched at point (0,0) of the editor with the current uptime as their
        // timestamp.
        m_editor.dispatchTouchEvent(
          MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            MotionEvent.ACTION_DOWN,
            0.0f,
            0.0f,
            0,
          ),
        )
        m_editor.dispatchTouchEvent(
          MotionEvent.obtain(
            SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(),
            MotionEvent.ACTION_UP,
            0.0f,
            0.0f,
            0,
          ),
        )
      },
      200L,
    )
  }

  override fun createFragment(): GiveSearchWebAppFragment {
    return GiveSearchWebAppFragment().apply {
      arguments = intent.extras
    }
  }

  /**
   * This is left empty because the title comes from the custom search title layout.
   */
  override fun setupTitle() {}

  override fun customTitleLayoutId(): Int {
    return R.layout.window_title_impact_search
  }

  override fun enableImpactTradeLaunchpad(): Boolean {
    return false
  }

  fun searchHintChanged(hint: String) {
    m_editor.hint = hint
  }
}
