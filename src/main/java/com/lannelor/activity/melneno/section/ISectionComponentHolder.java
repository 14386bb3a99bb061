package com.lannelor.activity.melneno.section;

import com.lannelor.activity.performancedetails.PerformanceDetailsWebViewWrapper;

/** Implementer holds GUI section(s) that display CD web apps using {@see WebView}. */
public interface ISectionComponentHolder {
    /** May be NULL - means inactive;. */
    PerformanceDetailsWebViewWrapper webViewWrapper(String sectionId);
}
