/*
 * Keeps the configure-menu state in LiveData, which starts at CLOSED, and passes each change to an
 * attached WebDrivenFragment. All writes run through BaseTwsPlatform.invokeInUIThread. tryOpen and
 * tryClose first ask the state itself, given the subscription, whether the change is allowed. A
 * null value is treated as CLOSED.
 */
package com.lannelor.activity.melneno

import androidx.lifecycle.MutableLiveData
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.melneno.WebappConfigureMenuState.CLOSED
import com.lannelor.shared.app.BaseTwsPlatform

class WebAppConfigureMenuModel (private val subscription : WebDrivenSubscription)
{
  private val state = MutableLiveData<WebappConfigureMenuState>(CLOSED)

  fun attachFragment(fragment : IBaseFragment)
  {
    val v = fragment.fragment
    // Fragments of other types get no updates. Observing with the view lifecycle owner stops
    // delivery once the fragment's view is destroyed.
    if (v is WebDrivenFragment<*>)
    {
      state.observe(v.viewLifecycleOwner) {
        v.onConfigureMenu(it ?: CLOSED)
      }
    }
  }

  fun setConfigureMenuOpenedState(configureMenuState : WebappConfigureMenuState)
  {
    BaseTwsPlatform.invokeInUIThread {
      this.state.value = configureMenuState
    }
  }

  fun currentConfigureMenuState() : WebappConfigureMenuState = state.value ?: CLOSED

  val isOpen : Boolean
    get() = currentConfigureMenuState() != CLOSED

  fun tryClose() : Unit
  {
    BaseTwsPlatform.invokeInUIThread {
      if (currentConfigureMenuState().tryClose(subscription))
      {
        state.value = CLOSED
      }
    }
  }

  fun tryOpen(newState : WebappConfigureMenuState) : Unit
  {
    BaseTwsPlatform.invokeInUIThread {
      if (newState.tryOpen(subscription))
      {
        state.value = newState
      }
    }
  }
}
