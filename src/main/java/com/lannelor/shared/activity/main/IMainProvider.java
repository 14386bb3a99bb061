/*
 * Declares no members, so implementing it adds nothing to a class.
 */
package com.lannelor.shared.activity.main;

public interface IMainProvider
{
}
