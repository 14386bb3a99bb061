/*
 * Abstract message base that carries the type code "PD" and passes null to its parent.
 */
package pdf;

public abstract class PdfStrategyDetailsRequestMessage extends PdfBaseMessage {
    public static String TYPE = "PD";

    protected PdfStrategyDetailsRequestMessage(){
        super(null);
    }
}
