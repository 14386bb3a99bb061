package com.raltara.service;

/**
 * The app's handle on its push connection, handed out by ITwsApp.pushHandler().
 */
public class PushConnectionHandler {
}
