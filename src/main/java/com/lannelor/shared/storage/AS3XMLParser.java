/*
 * initFactory registers, through the inherited setFactory, an IFactory that overrides nothing.
 */
package com.lannelor.shared.storage;

import storage.manager.BaseS3XMLParser;

public abstract class AS3XMLParser extends BaseS3XMLParser {

	/**
	 * Initializes the factory
	 */
	public static void initFactory() {
		setFactory(new IFactory(){
		});
	}
}
