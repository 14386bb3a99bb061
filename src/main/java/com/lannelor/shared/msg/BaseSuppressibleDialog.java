/*
 * Base for dialogs the user can suppress: when isSuppressed() is true, a show request runs the
 * default action instead of displaying anything. showDialog asks the activity for its managed
 * dialog m_id, while show() displays this instance directly. setupCqe must run before updateCqeUi
 * or removeCqeLoading, which use the CqeDialogLogic it creates.
 */
package com.lannelor.shared.msg;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IPersistentStorage;

import cqe.CqeServiceResponse;

public abstract class BaseSuppressibleDialog extends AppCompatBaseDialog implements ISuppressible {
	public static IPersistentStorage getSharedStorage() {
		return SharedFactory.getPersistentStorage();
	}
	
	public final Activity m_activity;
	public final int m_id;
	
	public BaseSuppressibleDialog(Activity activity, int id ) {
		super( activity );
		
		m_activity = activity;
		m_id = id;
	}

	/**
	 * Returns false when suppressed, after running any default action. Returns true only when it
	 * asked the activity to show dialog m_id.
	 */
	public boolean showDialog() {
		if( isSuppressed() ) {
			if( getDefaultAction() != null ) {
				getDefaultAction().run();
			}
			return false;
		} else {
			m_activity.showDialog( m_id );
			return true;
		}
	}

	@Override
	public void show() {
	    // A destroyed dialog is skipped outright, without running the default action.
	    if( isDestroyed( ) ) {
	        return;
        }
		if( isSuppressed() ) {
			if( getDefaultAction() != null ) {
				getDefaultAction().run();
			}
		} else {
			super.show();
		}
	}

	public void setupCqe() {
	    // The layout must contain cqe_container. updateCqeUi and removeCqeLoading fail on a null
	    // m_cqeLogic unless this has run first.
	    m_cqeContainer = findViewById( R.id.cqe_container );
	    m_cqeContainer.setVisibility( View.VISIBLE );

	    m_cqeLogic = new CqeDialogLogic( contentView() );
	    m_cqeLogic.updateUi( null );
    }

    public void updateCqeUi( CqeServiceResponse response ) {
	    m_cqeLogic.updateUi( response );
    }

    public void removeCqeLoading() {
        m_cqeLogic.removeLoading();
    }

	@Override
	public abstract boolean isSuppressed();

	public CqeDialogLogic m_cqeLogic;
	public View m_cqeContainer;
}
