/*
 * Contract a host activity implements so intro dialogs can switch it to its home page and back,
 * and scroll it to a section; each section carries a fixed JSON action string.
 */
package com.lannelor.activity.crypto;

public interface IHomePageNavigationActivity
{
    void switchFragmentToHomePage();

    void switchFragmentBack();

    void scrollToHomePageSection(HomepageSection section);

    enum HomepageSection
    {
        CryptoWatchlist("{\"action\":\"scroll_to_widget\",\"data\":{\"widget\":\"cryptoWatchlist\"}}");

        private final String m_action;

        HomepageSection(String action)
        {
            m_action = action;
        }

        public String action()
        {
            return m_action;
        }
    }
}
