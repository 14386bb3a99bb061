package com.lannelor.shared.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.launcher.BaseDialogFragment;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.List;

public abstract class SingleFragmentDialog extends BaseDialogFragment
{

  private static final String DIALOG_TAG = "FRAGMENT_IN_DIALOG";

  //m_fragment within this dialog
  private Fragment m_fragment;
  private ViewGroup m_containerView;

  /**
   * Create a new fragment used by this dialog if no fragment already exists.
   */
  public abstract Fragment createFragment(FragmentManager fragmentManager);

  public Fragment fragment()
  {
    return m_fragment;
  }

  /**
   * Sets the arguments to the m_fragment contained in this dialog; before that fragment exists
   * they are kept as this dialog's own arguments.
   */
  @Override
  public void setArguments(final Bundle args)
  {
    if (m_fragment != null)
    {
      m_fragment.setArguments(args);
    }
    else
    {
      super.setArguments(args);
    }
  }

  @Override
  public View onCreateViewGuarded(LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState)
  {
    //initialize the mayor elements of the dialog for this activity and the view

    m_containerView = (ViewGroup) inflater.inflate(R.layout.single_fragment, null);
    //here we do the initialisation logic of the childs;
    FragmentManager childFrgMgr = getChildFragmentManager();
    //we look for existing m_fragment
    List<Fragment> fragments = childFrgMgr.getFragments();
    if (fragments != null)
    {
      for (Fragment fragment : fragments)
      {
        if (DIALOG_TAG.equals(fragment.getTag()))
        {
          m_fragment = fragment;
          break;
        }
      }
    }
    //if no existing m_fragment is present, create a new m_fragment
    if (m_fragment == null)
    {
      // Committed with DIALOG_TAG so the lookup above finds it after a configuration change.
      m_fragment = createFragment(childFrgMgr);
      childFrgMgr.beginTransaction().add(R.id.fragment_holder, m_fragment, DIALOG_TAG).commit();
    }
    return m_containerView;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if (m_containerView != null)
    {
      //adapt maximum height of dialog view
      m_containerView.getLayoutParams().height = (int) (BaseUIUtil.getDisplayDimension(getContext()).heightPixels * 0.7);
      //adapt maximum width of dialog view
      m_containerView.getLayoutParams().width = Math.min(
          (int) (BaseUIUtil.getDisplayDimension(getContext()).widthPixels * 0.9),
          L.getDimensionPixels(R.dimen.fragment_dialog_max_width));
    }
  }
}
