/*
 * Lists the web lenses, each with a code name for lookup and its own localized settings title and
 * relative settings URL.
 */
package com.lannelor.shared.web;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public enum Lens {

    IMPACT("impact") {
        @Override
        public String settingsTitle() {
            // The title is looked up on each call rather than stored.
            return L.getString(R.string.IMPACT_SETTINGS);
        }

        @Override
        public String settingsRelativeURL() {
            return "impact_settings";
        }
    },
    FIN("financial") {
        @Override
        public String settingsTitle() {
            return L.getString(R.string.FIN_LENS_SETTINGS);
        }

        @Override
        public String settingsRelativeURL() {
            return "settings";
        }
    };

    abstract public String settingsTitle();
    abstract public String settingsRelativeURL();

    private final String m_codeName;

    Lens(String codeName) {
        m_codeName = codeName;
    }

    public String codeName() {
        return m_codeName;
    }

    /**
     * Compares code names exactly; an unknown or null code name returns null, so callers must
     * handle a missing lens.
     */
    public static Lens byCodeName(String codeName) {
        for (Lens lens : Lens.values()) {
            if (lens.codeName().equals(codeName)) {
                return lens;
            }
        }
        return null;
    }
}
