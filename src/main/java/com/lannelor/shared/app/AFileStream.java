/*
 * Registers with BaseFileStream an anonymous IFileStreamFactory that overrides nothing.
 */
package com.lannelor.shared.app;

import utils.BaseFileStream;

public abstract class AFileStream extends BaseFileStream {
    public static void initFactory() {
        BaseFileStream.initFactory(new BaseFileStream.IFileStreamFactory() {
        });
    }
}
