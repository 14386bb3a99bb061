/*
 * Declares two setters a column holder accepts: a color provider and FixFieldDataProviderParams.
 */
package com.lannelor.shared.columnchooser;

import com.lannelor.shared.activity.combo.IColorProvider;

public interface IWebAppColumnHolder {

    public void colorProvider(IColorProvider colorProvider);
    public void fixFieldDataProviderParams(FixFieldDataProviderParams p);

}
