/*
 * Empty interface returned by FYIIntro.inflater(); it declares no methods.
 */
package com.lannelor.shared.intro;

public interface IFYIIntroInflater {
}
