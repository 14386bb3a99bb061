package com.raltara.service;

/**
 * A job handed to the app's push service when it is started or stopped; TwsApp decides whether
 * the service runs.
 */
public interface IPushScheduledJob {
}
