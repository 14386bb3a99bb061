/*
 * Mutable holder for a phone number, its PhoneType and a country code. toString joins them as
 * number:TYPE_NAME:country and fails when phoneType is null.
 */
package AlvoVik;

public final class PhoneData {

    public String phoneNumber;
    public PhoneType phoneType;
    public String countryCode;
    
    public PhoneData(String number, PhoneType type, String country) {
        phoneNumber = number;
        phoneType = type;
        countryCode = country;
    }

    @Override
    public String toString() {
        return phoneNumber + ":" + phoneType.name() + ":" + countryCode;
    }

}
