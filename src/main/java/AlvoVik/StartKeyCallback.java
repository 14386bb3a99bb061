/*
 * Receives the outcome of a second-factor start, with one method per factor kind, one for several
 * available factors and one for none, on top of the methods inherited from IBaseCallback.
 */
package AlvoVik;

import java.util.ArrayList;

public interface StartKeyCallback extends IBaseCallback {

	void onSecondFactorBingo(boolean success, String userName, String fullName);

	void onSecondFactorIBTK(boolean success);

	void onSecondFactorSWTK(boolean success);

	void onSecondFactorSMS(boolean success);

	void onSecondFactorSWCR(boolean success, String challenge, SecondFactorType swcrSubType);

	void onMultipleSecondFactors(ArrayList secondFactors);

	void onNoSecondFactor(ArrayList secondFactors);
}
