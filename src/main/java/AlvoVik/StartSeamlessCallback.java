/*
 * Callback receiving either an outside URL with a token, or a username with mobile session tokens.
 */
package AlvoVik;

public interface StartSeamlessCallback extends IBaseCallback {

	void outsideSeamless(String outsideUrl, String tokenValue);

	void mobileTWS(String userName, String accessToken, String refreshToken, boolean isReadOnly);
}
