/*
 * A continuous command whose replies are wrapped in ZalbeVioReplyMessage and passed to an
 * IUPortfolioProcessor. ok goes to onPortfolio, and fail with a message proxy goes to the
 * processor's fail. fail with only a string is ignored. Of the nested subclasses, Partitioned adds
 * INotTrackableCommand, PortfolioTotalsOnlyCommand sends ok to onPortfolioTotals, and
 * OptionExercisePortfolioCommand changes nothing.
 */
package zalbevio;

import command.BaseOkFailCommand;
import command.IContinuousCommand;
import command.INotTrackableCommand;
import command.ISingleTypeCommand;

import messages.MessageProxy;

public class ZalbeVioCommand extends BaseOkFailCommand implements IContinuousCommand, ISingleTypeCommand {
    public final IUPortfolioProcessor m_processor;
    
    public static class Partitioned extends ZalbeVioCommand implements INotTrackableCommand {
        public Partitioned(IUPortfolioProcessor processor) { super(processor); }
    }
    
    public static class OptionExercisePortfolioCommand extends ZalbeVioCommand {
        public OptionExercisePortfolioCommand(IUPortfolioProcessor processor) { super(processor); }
    }
    
    public static class PortfolioTotalsOnlyCommand extends ZalbeVioCommand {
        public PortfolioTotalsOnlyCommand(IUPortfolioProcessor processor) { super(processor); }
        @Override public void ok(MessageProxy msg) { m_processor.onPortfolioTotals(new ZalbeVioReplyMessage(msg)); }
    }
    
    public ZalbeVioCommand(IUPortfolioProcessor processor) { m_processor = processor; }
    /**
     * Every subclass shares this type id.
     */
    @Override public String typeId() { return "zalbevio"; }
    @Override public void ok(MessageProxy msg) { m_processor.onPortfolio(new ZalbeVioReplyMessage(msg)); }
    @Override public void fail(String msg) {}
    @Override public void fail(String msg, MessageProxy p) { m_processor.fail(msg, new ZalbeVioReplyMessage(p)); }
}
