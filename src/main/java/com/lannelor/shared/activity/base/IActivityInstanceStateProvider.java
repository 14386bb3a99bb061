/*
 * Lets callers read an object's ActivityStateMask of lifecycle flags through states().
 */
package com.lannelor.shared.activity.base;

public interface IActivityInstanceStateProvider {

	ActivityStateMask states();
}
