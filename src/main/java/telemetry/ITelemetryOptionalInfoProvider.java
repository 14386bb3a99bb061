/*
 * Supplies a ContractSelectedParcelable on demand for telemetry.
 */
package telemetry;

import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;

public interface ITelemetryOptionalInfoProvider {
    ContractSelectedParcelable getOptionalInfo();
}
