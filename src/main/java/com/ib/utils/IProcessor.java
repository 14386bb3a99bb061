package com.ib.utils;

public interface IProcessor {
    Object process(Object op);
}
