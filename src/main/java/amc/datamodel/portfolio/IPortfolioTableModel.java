/*
 * Adds a factory that builds a portfolio row for a position.
 */
package amc.datamodel.portfolio;

import portfolio.Position;

public interface IPortfolioTableModel extends IBasePortfolioTableModel{
    
    PortfolioBaseRow createPortfolioRow(Position p);
}
