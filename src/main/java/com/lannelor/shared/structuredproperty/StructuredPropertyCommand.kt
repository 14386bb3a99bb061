/*
 * Takes the reply to a structured-property request, parses it into a StructuredPropertyResponse
 * and passes it to the processor. Failures reach the processor through onFail.
 */
package com.lannelor.shared.structuredproperty

import command.BaseOkFailCommand
import messages.MessageProxy

class StructuredPropertyCommand(private val m_processor: IStructuredPropertyProcessor) : BaseOkFailCommand() {
    public override fun ok(proxy: MessageProxy?) {
        // A null proxy is ignored, and neither callback fires.
        proxy?.let {
            try {
                // Because the try also wraps the processor callback, an exception thrown there is
                // reported as a parse failure too.
                m_processor.onStructuredPropertyReceived(StructuredPropertyResponse.create(proxy))
            } catch (e : Exception) {
                fail("Could not parse compliance annotation JSON data")
            }
        }
    }

    public override fun fail(failMessage: String?) {
        m_processor.onFail(failMessage)
    }
}
