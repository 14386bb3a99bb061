/*
 * Drives a drop-down button that opens a dialog. Clicks on the button or on any registered view
 * reach onUpDownClick, which asks the subclass for a dialog only when none is open. The subclass
 * hands the dialog back through setDisplayingDialog, which marks the container selected and
 * notifies the controller. On dismissal it destroys the dialog if it is IDestroyable and resets
 * both. Picking an item through m_spinnerListener dismisses the dialog before onSpinnerClick runs.
 * configureCompositeDelegateIfNeeded enlarges the button's touch area on its parent.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;

import com.lannelor.shared.util.CompositeTouchDelegate;
import com.lannelor.shared.util.IDestroyable;

public abstract class InlineControl
{
    /**
     * Supplies the views, activity and callbacks the control needs; the button and container are
     * fetched from it on every use rather than cached.
     */
    public static interface IInlineControlController
    {
        View dropDownButton();        
        View container();
        Activity context();        
        void onDialogDisplaying(final Dialog dialog);
        void onDialogDismissed();        
        Rect buttonExtendRect();
        boolean isVisible();
        void openedDropdown();
    }    
    
    /**
     * Set by setDisplayingDialog and reset to null on dismissal or by dismissDialog; onUpDownClick
     * uses it to block a second dialog.
     */
    public Dialog m_displayingDialog;
    public final IInlineControlController m_controller;
    public CompositeTouchDelegate m_delegate = null;
    
    public InlineControl(final IInlineControlController controller)
    {
        // Must be assigned first, because startListenDropdownClick reads the button through the
        // controller.
        this.m_controller = controller;
        // m_onClickListener is already set here, because field initializers run before the
        // constructor body.
        startListenDropdownClick();
        
        m_spinnerListener =  new DialogInterface.OnClickListener() 
        { 
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               // Dismissing first leaves m_displayingDialog null when onSpinnerClick runs, so the
               // subclass can open a new dialog.
               dismissDialog();
               onSpinnerClick(which);
            }
        };
    }
    
    public View dropDownButton()
    {
        return m_controller.dropDownButton();
    }
    
    public void startListenDropdownClick()
    {
        if(this.dropDownButton() != null)
        {
            this.dropDownButton().setOnClickListener(m_onClickListener);
        }
    }   
    
    /**
     * Dismisses and forgets the current dialog; with no dialog it does nothing.
     */
    public void dismissDialog()
    {
        if(m_displayingDialog != null)
        {
          m_displayingDialog.dismiss();
          m_displayingDialog = null;
        }
        
        m_displayingDialog = null;
    }
    
    /**
     * Routes another view's clicks into the button's handler so it opens the dialog too; the view
     * must be non-null, unlike in unRegisterForClick.
     */
    public void registerForClick(final View view)
    {
        view.setOnClickListener(m_onClickListener);
    }
    
    /**
     * Removes the handler and makes the view non-clickable; a null view is ignored.
     */
    public void unRegisterForClick(final View view)
    {
        if(view != null)
        {
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }

    
    /**
     * A true argument removes the button's click listener and false restores m_onClickListener; a
     * missing button is ignored.
     */
    public void applyVisibility(boolean visible)
    {
        if(this.dropDownButton() != null)
        {
            this.dropDownButton().setOnClickListener(visible?null:m_onClickListener);
        }
    }
    
    
    /**
     * Acts only when a button exists and either the controller reports visible or the container is
     * VISIBLE. An existing delegate is cleared and reused; otherwise one is created on the
     * button's parent and installed there. The button is then added with the controller's extended
     * rect. Returns null when skipped, and the delegate stays null if the parent was null.
     */
    public CompositeTouchDelegate configureCompositeDelegateIfNeeded()
    {
        final View dropDownButton = this.dropDownButton();
        
        if(dropDownButton != null && (m_controller.isVisible() || m_controller.container().getVisibility() == View.VISIBLE))
        {
            final View view = (View)dropDownButton.getParent();
            
            if(m_delegate != null)
            {
                m_delegate.clear();
            }
            else if(view != null)
            {
                m_delegate = new CompositeTouchDelegate(view);
                view.setTouchDelegate(m_delegate);
            }
            
            final android.graphics.Rect rect = m_controller.buttonExtendRect();
            
            if(rect != null && m_delegate != null)
            {
                m_delegate.addDelegate(dropDownButton, rect);
            }
            
            return m_delegate;
        }
        
        return null;
    }
    
    public abstract void onSpinnerClick(int position);
    
    public abstract void showDropDownDialog(final Activity activity, final View anchorView);
    
    /**
     * Ignored while a dialog is showing, so repeated taps do not stack dialogs; the clicked view
     * becomes the anchor.
     */
    public void onUpDownClick(final View v)
    {
        if(m_displayingDialog == null)
        {
            showDropDownDialog(m_controller.context(), v);
        }
    }  
    
    /**
     * The dialog must be non-null, since its dismiss listener is set at once, replacing any
     * listener it already had. The container's selected state follows whether the dialog is open.
     */
    public void setDisplayingDialog(final Dialog dialog)
    {
        m_displayingDialog = dialog;
        m_displayingDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {   
            @Override
            public void onDismiss(final DialogInterface dialog)
            {
                if(dialog instanceof IDestroyable)
                {
                    ((IDestroyable)dialog).destroy();
                }
                
                m_displayingDialog = null;
                
                m_controller.container().setSelected(false);
                
                m_controller.onDialogDismissed();                  
            }
        });         
        
        m_controller.container().setSelected(true);
        
        m_controller.onDialogDisplaying(m_displayingDialog);     
    }
    
    public final DialogInterface.OnClickListener m_spinnerListener;

    public Dialog displayingDialog()
    {
        return m_displayingDialog;
    }
    
    /**
     * Always reports openedDropdown to the controller, even when onUpDownClick skipped because a
     * dialog was already open.
     */
    public final View.OnClickListener m_onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
           onUpDownClick(v);
           m_controller.openedDropdown();
        }
    };
    

}
