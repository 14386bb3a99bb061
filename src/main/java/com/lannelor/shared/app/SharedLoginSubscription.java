/*
 * Keeps login-screen state shared across the login activity: a two-stage dialog flow for a
 * rejected SSL certificate, a list of demo-email confirmations, the paper-trading choice and the
 * current auth processor. initStates must run before either certificate dialog is used, because
 * both state fields start null. SslCertificateProblemState shows the error with three buttons. Its
 * discard button opens SslCertificateState with the same certificate, and OK there reopens the
 * first dialog. Its OK button runs confirmBadSslCertificate, which records the certificate with
 * SslHandshakeManager, logs out, and then either repeats the redirect or logs in again with the
 * last credentials.
 */
package com.lannelor.shared.app;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.login.ISharedLoginSubscription;
import com.lannelor.shared.auth.ADsaManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.IClient;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.DetailedErrorDialog;
import com.lannelor.shared.msg.IconDialog;
import com.lannelor.shared.persistent.Config;
import com.connection.auth2.BaseAuthProcessor;
import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionParams;
import com.connection.connect.UserType;
import com.connection.util.BaseUtils;

import control.LogoutState;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.AdvErrorDialogData;
import utils.S;

/**
 * Supplementary members for login activity
 */
public class SharedLoginSubscription implements ISharedLoginSubscription {
    /**
     * Outer instance for the ConfirmationState superclass of both inner state classes. Their
     * constructors call m_subscription.super(...), so this must be set before initStates runs.
     */
    public final StatefullSubscription m_subscription;
    /**
     * Copy-on-write, so demoEmailState can remove an entry while it iterates: the iterator walks a
     * snapshot and does not fail. The setter replaces the first matching entry instead of adding a
     * second one for the same user.
     */
    public final List m_confirmedMails = new CopyOnWriteArrayList(); // list of confirmed mails for demo email

    /**
     * Null until initStates; calling initStates again replaces both states and drops any host and
     * certificate they held.
     */
    public SslCertificateProblemState m_sslCertificateProblemState;
    public SslCertificateState m_sslCertificateState;
    /**
     * Recomputed on every onAuthStarted and false before the first call; read through
     * allowB2FRO().
     */
    public  boolean m_allowB2FRO;
    /**
     * Seeded from Config in the constructor and changed afterwards only through
     * paperTradingSelection(boolean).
     */
    public   boolean  m_paperTradingSelection;


    /**
     * Volatile because onLogin clears it and the setter replaces it, possibly from other threads
     * than the one calling allowReconnect.
     */
    public volatile BaseAuthProcessor m_authProcessor;

    public final ILoginSubscription m_interface;
    public SharedLoginSubscription(StatefullSubscription subscription, ILoginSubscription loginInterface) {
        m_subscription = subscription;
        m_interface = loginInterface;

        m_paperTradingSelection = Config.INSTANCE.isPaperTrading();

    }

    public boolean allowReconnect() {
        // Copies the volatile field into a local so the null check and the call use the same
        // object even if onLogin clears the field in between. Reconnect is allowed whenever no
        // processor is set.
        BaseAuthProcessor authProcessor = m_authProcessor;
        return authProcessor == null || authProcessor.allowReconnect();
    }

    //--------------------------------------------------------------------------------------------------------------------

    public static IClient client() {
        return SharedFactory.getClient();
    }

    public void initStates() {
        m_sslCertificateProblemState = new SslCertificateProblemState();
        m_sslCertificateState = new SslCertificateState();
    }

    public void onAuthStarted(BaseAuthenticationHandler.AuthConfig config ) {
        // The paid username gates both steps below: ADsaManager is notified only when
        // BaseUtils.isNotNull accepts it, and B2FRO also requires it.
        String username = client().paidUsername();
        if( BaseUtils.isNotNull(username)) {
            ADsaManager.onPaidUserAuthStarted( config );
        }

        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.currentMode();
        // All four conditions must hold. For example, with a paid username, password auth
        // possible, ccpSupportsB2fro true and no startup mode, the result is true; the same inputs
        // with a mode whose rwModeRequire() is true give false.
        m_allowB2FRO = BaseUtils.isNotNull( username ) && config.isPwdAuthPossible() && config.ccpSupportsB2fro() &&
                (mode == null || ! mode.rwModeRequire());
    }

    public void onLogin(MobileAuthParams  mobileAuthParams) {
        // Clearing the processor makes allowReconnect return true from now on. Both access
        // controllers then receive the same auth params.
        m_authProcessor = null;
        ADsaManager.stopBackgroundDisconnectChecker();

        client().readOnlyAccessController().onLogin(mobileAuthParams);
        client().tstAccessController().onLogin(mobileAuthParams);
    }

    public final void confirmBadSslCertificate( String dialogName,  String host, X509Certificate certificate) {
        S.debug("User confirmed BadSslCertificate in "+dialogName+" dialog for host="+host );
        // Stored first, so the certificate is in SslHandshakeManager's accepted map before the
        // logout and reconnect below start.
        SslHandshakeManager.saveAccepted( host, certificate  );

        IClient client = client();
        ConnectionParams cp = client.lookupConnectionParams();
        S.debug("ConnectionParams=" + cp);
        // The redirect flag and the host are both taken from the cp object fetched before the
        // logout; the host is read from it only after the logout.
        boolean redirect = cp.redirected();

        LogoutManager.applicationLogOut(LogoutState.SSL_SWITCH);

        if(redirect) {
            host = cp.hostPort();
            S.debug("repeat redirect to =" + host);
            // Repeats the redirect to the stored host and port, replacing the host argument the
            // user confirmed.
            client.redirect(host);
        } else {
            S.debug("relogin");
            // The relogin always uses the credentials kept by the login interface and always uses
            // UserType.PROD_USER.
            client.login(m_interface.lastUserCredentials(), UserType.PROD_USER);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------

    public void demoEmailState(UserDemoMailConfirmation newState) {
        // Drops only the first entry whose email matches newState, then appends newState. A user's
        // latest state therefore replaces the old one and moves to the end of the list.
        for(Iterator i= m_confirmedMails.iterator(); i.hasNext();) {
            UserDemoMailConfirmation user= (UserDemoMailConfirmation) i.next();
            if(user.isSameUser(newState) ) {
                m_confirmedMails.remove(user);
                break;
            }
        }
        // Appended even when no entry matched, so a new user is added here.
        m_confirmedMails.add(newState);
    }

    public UserDemoMailConfirmation.State demoEmailState(String mail) {
        // Defaults to UNKNOWN, which is the result for an empty list or an email with no entry.
        // When several entries match, the last one's state wins.
        UserDemoMailConfirmation.State state= UserDemoMailConfirmation.State.UNKNOWN;
        for(Iterator i= m_confirmedMails.iterator(); i.hasNext();) {
            UserDemoMailConfirmation user= (UserDemoMailConfirmation) i.next();
            if(user.isSameUser(mail) ) {
                state= user.state();
            }
        }
        return state;
    }

    public boolean allowB2FRO() {
        // Reflects the most recent onAuthStarted only.
        return m_allowB2FRO;
    }

    @Override
    public BaseAuthProcessor authProcessor() {
        return m_authProcessor;
    }

    public void authProcessor(BaseAuthProcessor m_authProcessor) {
        this.m_authProcessor = m_authProcessor;
    }

    @Override
    public void paperTradingSelection(boolean itPaper) {
        m_paperTradingSelection = itPaper;
    }

    @Override
    public boolean paperTradingSelection() {
        return m_paperTradingSelection;
    }

    //--------------------------------------------------------------------------------------------------------------------

    /**
     * States for 2 - stages sslCert validation : ask confirmation, then show certificate
     */
    public SslCertificateProblemState sslCertificateProblemState() { return m_sslCertificateProblemState; }

    ///////////////////////////////////////////////////////////////////////////

    // stage 1
    public final class SslCertificateProblemState extends StatefullSubscription.ConfirmationState  {
        /**
         * Set by showMessage and read later by onOk and onDiscard, so they must survive the detour
         * through the certificate dialog.
         */
        public String m_host;
        public X509Certificate m_certificate;
        /**
         * Kept so onDiscard's callback can redisplay the same message, and so the dialog factory
         * can build the detailed dialog from it.
         */
        public AdvErrorDialogData m_errorData ;

        public SslCertificateProblemState() {
            // Qualified superclass constructor call on the outer subscription. It passes three
            // label resources: I_UNDERSTAND_THE_RISKS_SHORT, CANCEL and VIEW_CERTIFICATE.
            SharedLoginSubscription.this.m_subscription.super( R.string.I_UNDERSTAND_THE_RISKS_SHORT, R.string.CANCEL, R.string.VIEW_CERTIFICATE);
        }

        /**
         * Host and certificate are stored before the message is shown, because the button handlers
         * read them after the user responds. The title combines SSL_CERTIFICATE_PROBLEM with the
         * host, and errorMsg becomes the detail text.
         */
        public void showMessage(String host, X509Certificate  cert, String errorMsg) {
            m_certificate = cert;
            m_host = host;
            m_errorData = new AdvErrorDialogData(
                                                        L.getString(R.string.SSL_CERTIFICATE_PROBLEM, host),
                                                        errorMsg
                                                );
            showMessage(m_errorData.msg());
        }

        @Override
        public IconDialog createOKCancelDiscardDialog(Activity activity, String title, int btnNameOK, int btnNameCancel, int btnNameDiscard, Runnable okCallback, Runnable cancelCallback, Runnable discardCallBack) {
            // Builds the dialog from m_errorData with icon id -1, so showMessage(host, cert,
            // errorMsg) must have run first.
            return new DetailedErrorDialog(activity, -1, m_errorData) {
                @Override
                public boolean formatMessage( ) {
                        return false;
                        }
                @Override
                public int rootLayoutId() { return R.layout.detailed_error_dlg_with_buttons;}

                @Override
                public void configureButtons(int okButtonName, int cancelButtonName, int discardButtonName, Runnable okRunnable, Runnable cancelRunnable, Runnable discardRunnable) {
                    // do nothing here
                }

                @Override
                public void init(AdvErrorDialogData errorData) {
                    super.init(errorData);

                    {
                        // Each of the three buttons gets its label and is made visible. Each click
                        // runs its callback only if it is non-null and then always dismisses the
                        // dialog.
                        Button button= (Button) containerView().findViewById(R.id.btn_ok);
                        button.setText( btnNameOK);
                        button.setVisibility( View.VISIBLE);
                        button.setOnClickListener( new View.OnClickListener() {
                            public void onClick(View view) {
                                if (okCallback!= null) {okCallback.run();}
                                dismiss();
                            }
          });}

                    {
                        Button button= (Button) containerView().findViewById(R.id.btn_cancel);
                        button.setText(  btnNameCancel );
                        button.setVisibility( View.VISIBLE);
                        button.setOnClickListener( new View.OnClickListener() {
                            public void onClick(View view) {
                                if (cancelCallback != null) {cancelCallback.run();}
                                dismiss();
                            }
                        });}

                    {
                        Button button= (Button) containerView().findViewById(R.id.btn_neutral);
                        button.setText(  btnNameDiscard );
                        button.setVisibility( View.VISIBLE);
                        button.setOnClickListener( new View.OnClickListener() {
                            public void onClick(View view) {
                                if (discardCallBack != null) {discardCallBack.run();}
                                dismiss();
                            }
                        });}
                    // Sets the expanded flag on the state's own error data, which is the object
                    // handed to this dialog's constructor.
                    SslCertificateProblemState.this.m_errorData.errorMsgExpanded(true);


                }
                @Override
                public void configureButtons( Activity activity, int buttonName, Runnable positiveCallback, Runnable  negativeCallback) {
                    // do nothing here;
                }
            };
        }

        @Override
        public  void onOk() {
            // Confirms with the host and certificate stored by the last showMessage.
            confirmBadSslCertificate("SslCertificateProblem",m_host, m_certificate);
        }

        @Override
        public void onCancel() {
            S.debug("User canceled SslCertificateProblem dialog");
        }

        @Override
        public void onDiscard() {
            S.debug("open SslCertificate dialog");

            // The stage-one fields stay unchanged while the certificate is viewed, so a later OK
            // in the reopened dialog still confirms the same host and certificate.
            m_sslCertificateState.showMessage(m_certificate, new Runnable() { // on OK, show the problem dialog again
                public void run() {
                    showMessage( m_errorData.msg());
                }
            }
            );
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // stage 2
    public final  class SslCertificateState extends StatefullSubscription.ConfirmationState   {

        public Runnable m_onOk; // run when the user presses OK
        public X509Certificate m_certificate;

        public SslCertificateState() {
            SharedLoginSubscription.this.m_subscription.super( R.string.OK, Integer.MAX_VALUE, Integer.MAX_VALUE); // only an OK button

        }
        /**
         * Both fields must be set before showMessage, because the dialog factory reads
         * m_certificate and onOk reads m_onOk.
         */
        public void showMessage(X509Certificate  certificate, Runnable onOk ) {
            m_certificate = certificate;
            m_onOk = onOk;
            showMessage("");
        }
        @Override
        public IconDialog createOKCancelDiscardDialog(Activity activity, String title, int btnNameOK, int btnNameCancel, int btnNameDiscard, Runnable okCallback, Runnable cancelCallback, Runnable discardCallBack) {
            // The dialog gets the OK and cancel labels and callbacks plus the stored certificate;
            // the discard arguments are not passed on.
            return new SSLCertificateDialog(activity, btnNameOK, btnNameCancel, okCallback, cancelCallback, m_certificate);
        }
        @Override
        public  void onOk() {
            // Requires showMessage(certificate, onOk) to have stored a non-null runnable.
            m_onOk.run();
        }

        @Override
        public void onCancel() {
            S.debug("User canceled SslCertificate dialog");
        }
    }

}
