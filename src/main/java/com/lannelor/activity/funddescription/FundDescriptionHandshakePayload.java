/*
 * Handshake payload for the fund description section, passing the fixed value "1" and the
 * contract's conidEx to SectionHandshakePayload.
 */
package com.lannelor.activity.funddescription;

import com.lannelor.activity.melneno.section.SectionHandshakePayload;

public class FundDescriptionHandshakePayload extends SectionHandshakePayload {
    public FundDescriptionHandshakePayload( String conidEx ) {
        super( "1", conidEx );
    }
}
