/*
 * Bundles the ribbon's display state: the drop-down's open flag, element lists per layout, a keyed
 * map of static portrait elements, and nullable event fields.
 */
package com.lannelor.activity.account

data class PortfolioRibbonViewState(
    val isDropDownListOpened: Boolean,
    val portraitDropDownList: List<IRibbonElement>,
    val staticPortraitElementMap: Map<String, RibbonElement>,
    val landScapeTabletList: List<IRibbonElement>,
    var isPortraitAndNotTablet: Boolean,
    var toggleDropDownEvent: ToggleDropDownEvent?,
    var ribbonVisibilityChangedEvent: RibbonVisibilityChangedEvent?,
    var ribbonElementsReorderedEvent: RibbonElementsReorderedEvent?
)
