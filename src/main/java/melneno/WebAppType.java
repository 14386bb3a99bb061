package melneno;

/**
 * How a web app is served and what its container must do: talk to iServer (handshake through
 * web driven messages), get an SSO token, inject the JS bridge, choose accounts, stay hidden until
 * loaded, or wait for the app's "ready" message before showing it. The name lists the flags.
 */
public enum WebAppType {
    IServer(true, false, false, false, false, false),
    IServer_SSO_JSI(true, false, true, true, false, false),
    IServer_AccountSupport_SSO(true, true, true, false, false, false),
    IServer_AccountSupport_SSO_JSI(true, true, true, true, false, false),
    RestApi(false, false, false, false, false, false),
    RestApi_SSO(false, false, true, false, false, false),
    RestApi_JSI(false, false, false, true, false, false),
    RestApi_SSO_JSI(false, false, true, true, false, false),
    RestApi_HideContainer(false, false, false, false, true, false),
    RestApi_SSO_HideContainer(false, false, true, false, true, false),
    RestApi_READYMSG(false, false, false, false, false, true);

    private final boolean m_iServerInteraction;
    private final boolean m_supportAccountChooser;
    private final boolean m_needSSOToken;
    private final boolean m_needJSInjections;
    private final boolean m_hideContainerBeforeWebappLoaded;
    private final boolean m_showOnReadyMessage;

    WebAppType(boolean iServerInteraction, boolean supportAccountChooser, boolean needSSOToken, boolean needJSInjections,
               boolean hideContainerBeforeWebappLoaded, boolean showOnReadyMessage) {
        m_iServerInteraction = iServerInteraction;
        m_supportAccountChooser = supportAccountChooser;
        m_needSSOToken = needSSOToken;
        m_needJSInjections = needJSInjections;
        m_hideContainerBeforeWebappLoaded = hideContainerBeforeWebappLoaded;
        m_showOnReadyMessage = showOnReadyMessage;
    }

    public boolean iServerInteraction() { return m_iServerInteraction; }

    public boolean supportAccountChooser() { return m_supportAccountChooser; }

    public boolean needSSOToken() { return m_needSSOToken; }

    public boolean needJSInjections() { return m_needJSInjections; }

    public boolean hideContainerBeforeWebappLoaded() { return m_hideContainerBeforeWebappLoaded; }

    public boolean showOnReadyMessage() { return m_showOnReadyMessage; }
}
