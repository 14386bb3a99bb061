/*
 * Nav menu leaf item of type COMPLETE_APPLICATION: getChildren returns a new empty list on each
 * call and getChildCount returns 0.
 */
package com.lannelor.activity.navmenu;

import java.util.ArrayList;
import java.util.List;

public final class NavMenuCompleteApplicationItem implements NavMenuItem {

    public final NavMenuItem.Type type = NavMenuItem.Type.COMPLETE_APPLICATION;
    
    @Override
    public NavMenuItem.Type getType() {
        return type;
    }

    @Override
    public List getChildren() {
        return new ArrayList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }
    
}
