package com.lannelor.shared.bulletin;

/** Marker indicating dialog couldn't be opened on current screen. */
public interface ISkipBulletinDisplay {
}
