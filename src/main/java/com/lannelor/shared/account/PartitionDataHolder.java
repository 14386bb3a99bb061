/*
 * Abstract serializable base type whose only member is a public no-argument constructor.
 */
package com.lannelor.shared.account;

import java.io.Serializable;

public abstract class PartitionDataHolder implements Serializable
{
	public PartitionDataHolder(){}
}
