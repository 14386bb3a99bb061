/*
 * Carries the state of one credential check: the tokens to validate, the host activity, and the
 * login and password, held encrypted through UserCredentials. When the check ends,
 * setValidTokensAndNotifyDone decrypts them into a UserCredentials with the surviving tokens and
 * hands it to the subclass. fail hands over UserCredentials.NULL instead.
 */
package com.lannelor.shared.auth.token;

import androidx.fragment.app.FragmentActivity;

import com.connection.auth2.LoadedTokenDataList;

import login.UserCredentials;

public abstract class  UserCredentialsValidationCallback
{
  public final FragmentActivity m_fragmentActivity;
  public String m_login;
  public String m_pwd;
  public boolean m_isSimulatedTradingSelected;

  public final LoadedTokenDataList m_tokensToValidate;
  public boolean m_gdprAllowed = false;

  public void pwd(String pwd_m)
  {
    m_pwd = UserCredentials.encrypt(pwd_m);
  }

  public void login(String login_m)
  {
    m_login = UserCredentials.encrypt(login_m);
  }

  /**
   * Used to chain callbacks: shares the token list and activity, and takes over the already
   * encrypted login and password without encrypting them again.
   */
  public UserCredentialsValidationCallback(UserCredentialsValidationCallback c_m)
  {
    m_tokensToValidate = c_m.tokensToValidate();
    m_fragmentActivity = c_m.fragmentActivity();
    m_isSimulatedTradingSelected = c_m.m_isSimulatedTradingSelected;
    m_login = c_m.m_login;
    m_pwd = c_m.m_pwd;
  }

  public UserCredentialsValidationCallback(LoadedTokenDataList tokensToValidate, FragmentActivity fragmentActivity)
  {
    // A null list becomes an empty one, so tokensToValidate never returns null.
    m_tokensToValidate = tokensToValidate != null? tokensToValidate : new LoadedTokenDataList();
    m_fragmentActivity = fragmentActivity;
  }

  public void setValidTokensAndNotifyDone(LoadedTokenDataList validTokens)
  {
    // The login and password are decrypted only here, at hand-over.
    LoadedTokenDataList copiedValidList = new LoadedTokenDataList(validTokens);
    UserCredentials userCredentials = new UserCredentials(UserCredentials.decrypt(m_login), UserCredentials.decrypt(m_pwd), copiedValidList, m_isSimulatedTradingSelected, m_gdprAllowed);
    onUserCredentialsValidated(userCredentials);
  }

  public void fail()
  {
    onUserCredentialsValidated(UserCredentials.NULL);
  }

  public abstract void onUserCredentialsValidated(UserCredentials userCredentials);

  public FragmentActivity fragmentActivity()
  {
    return m_fragmentActivity;
  }

  public void simTradingSelected(boolean isSimulatedTradingSelected)
  {
    m_isSimulatedTradingSelected = isSimulatedTradingSelected;
  }

  public LoadedTokenDataList tokensToValidate()
  {
    return m_tokensToValidate;
  }
}
