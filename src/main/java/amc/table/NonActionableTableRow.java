/*
 * Base for rows that offer no actions; it adds nothing to BaseTableRow.
 */
package amc.table;

public abstract class NonActionableTableRow extends BaseTableRow {}
