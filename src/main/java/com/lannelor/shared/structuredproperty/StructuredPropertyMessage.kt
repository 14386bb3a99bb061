/*
 * Builds the outgoing "sp" request for one structured property. createMessage attaches a request
 * id, so use it instead of the constructor. addExtra writes the property name under the
 * SUBMSG_TYPE tag.
 */
package com.lannelor.shared.structuredproperty

import messages.BaseMessage
import messages.tags.FixTags

class StructuredPropertyMessage(private val m_structuredProperty: String) : BaseMessage("sp") {
    companion object {
        fun createMessage(structuredProperty: String): BaseMessage {
            return StructuredPropertyMessage(structuredProperty).also { it.addRequestId() }
        }
    }

    override fun addExtra(buffer: StringBuffer) {
        FixTags.SUBMSG_TYPE.toStream(buffer, m_structuredProperty)
    }
}
