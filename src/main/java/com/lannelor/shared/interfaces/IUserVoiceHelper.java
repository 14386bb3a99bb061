/*
 * Adds no members to ISimpleStartHelper and only gives that contract a separate type.
 */
package com.lannelor.shared.interfaces;

public interface IUserVoiceHelper extends ISimpleStartHelper {
}
