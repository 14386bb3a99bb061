/*
 * A stateless singleton predicate that can be called wherever a (ConditionItemRef) -> Boolean
 * function is expected.
 */
package com.lannelor.activity.orders.orderconditions

object CellOrClickedConditionFilter :
    Function1<ConditionItemRef, Boolean> {
    // cell items or clicked AndOrItems pass
    override operator fun invoke(it: ConditionItemRef): Boolean {
        return (
            (if (it.value.isCellItem()) {
                true
            } else {
                (it.value as AndOrItem).isClicked
            })
        )
    }
}
