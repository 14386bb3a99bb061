/*
 * Callback interface that receives the list of available second factors.
 */
package AlvoVik;

import java.util.ArrayList;

public interface SFKeyCallback extends IBaseCallback {

	void success(ArrayList secondFactors);
}
