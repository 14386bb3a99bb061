/*
 * Overrides StringTag's field writing to call addFieldWithoutEmptyCheck with this tag's fixId()
 * and value.
 */
package messages.tags

class EmptyStringTag(
        tagDescription: FixTags.FixTagDescription,
        value: String?
) : StringTag(tagDescription, value) {

    override fun addField(buffer: StringBuffer, value: String?) {
        addFieldWithoutEmptyCheck(buffer, fixId(), value)
    }
}
