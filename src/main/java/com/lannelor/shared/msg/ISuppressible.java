package com.lannelor.shared.msg;

public interface ISuppressible
{
    // returns true if Suppress box checked
    boolean isSuppressed();

    Runnable getDefaultAction();
}
