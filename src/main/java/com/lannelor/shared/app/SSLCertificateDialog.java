/*
 * Shows an X509 certificate in a dialog: subject, issuer, validity dates and host names, each
 * section laid out as a three-row table. TableAdapter fills the views row1 to row3 of a section
 * with header and value pairs and puts a localized marker in place of null values.
 * PrincipalAdapter builds those pairs from a principal's CN, O and OU parts and titles the
 * section. The constructor sizes the container to the screen and then calls init to fill the
 * issued-to, issued-by and tail sections.
 */
package com.lannelor.shared.app;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.IconDialog;
import com.lannelor.shared.util.BaseUIUtil;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

/**
 * SSL certificate dialog
 */
public class SSLCertificateDialog extends IconDialog
{
    public static class TableAdapter
    {
        public TableAdapter (View root, String header1, String value1, String header2, String value2, String header3, String value3) 
        {
            this (root, new String[][] {{header1, value1}, {header2, value2}, {header3, value3}});
        }
        
        /**
         * Only the first three pairs are read, and root must contain row1, row2 and row3 views.
         */
        public TableAdapter (View root, String[][] headersAndValues)
        {
            init (root.findViewById (R.id.row1), headersAndValues[0]);                    
            init (root.findViewById (R.id.row2), headersAndValues[1]);                    
            init (root.findViewById (R.id.row3), headersAndValues[2]);                    
        }
        
        public static void init (View root, String[] headerAndValue)
        {
            BaseUIUtil.findTextView (root, R.id.header).setText (headerAndValue[0]);
            String text = headerAndValue[1];
            // A null value, for example a subject with no OU, is shown as the localized marker in
            // angle brackets instead of an empty cell.
            if (text == null)
                text = new String ("<" + L.getString (R.string.NOT_PART_OF_CERTIFICATE) + ">");                    
            BaseUIUtil.findTextView (root, R.id.value).setText (text);
        }
    }

    public static class PrincipalAdapter extends TableAdapter
    {
        /**
         * The header TextView in root itself, not in a row, is overwritten to give the section
         * title.
         */
        public PrincipalAdapter (View root, String header, Principal principal)
        {
            super (root, parsePrincipal (principal));
            BaseUIUtil.findTextView (root, R.id.header).setText (header);
        }
        
        public static String[][] parsePrincipal (Principal principal)
        {
            String[][] headerAndValueList = new String[3][];

            // A key absent from the parsed name gives null here, which TableAdapter.init turns
            // into the not-part-of-certificate text.
            Map <String,String> m = AConnectionLogic.parsePrinciple (principal.toString());
            headerAndValueList [0] = new String[]{L.getString (R.string.COMMON_NAME)         + ":", m.get ("CN")};
            headerAndValueList [1] = new String[]{L.getString (R.string.ORGANIZATION)        + ":", m.get ("O")};
            headerAndValueList [2] = new String[]{L.getString (R.string.ORGANIZATIONAL_UNIT) + ":", m.get ("OU")};

            return headerAndValueList;
        }
        
    }
    
    public final Runnable m_okCallback;
    
    
    public SSLCertificateDialog (Activity creator, Runnable ok, X509Certificate certificate) 
    {
        // OK-only variant: Integer.MAX_VALUE is passed as the cancel resource, together with no
        // cancel callback.
        this (creator, R.string.OK, Integer.MAX_VALUE, ok, null, certificate);
    }

    
    public SSLCertificateDialog (Activity creator, int okResource, int cancelResource, Runnable ok, Runnable cancel, X509Certificate certificate)
    {
        super (creator, "", null, okResource, cancelResource, Integer.MAX_VALUE, ok, cancel, null);
        setTitle (L.getString (R.string.SSL_CERTIFICATE));
        m_okCallback = ok;
        int width = BaseUIUtil.getDisplayDimension (creator).widthPixels;
        View v = containerView ();
        // Example: on a display 1080 pixels wide, portrait gives 1050 and landscape gives 720.
        if (BaseUIUtil.inPortraitNow(creator))
            width -= 30;
        else
            width = (width * 2) / 3;
        v.setMinimumWidth (width);
        init (certificate);
    }
    
       
    public final void init (X509Certificate cert)
    {
        View CV = containerView ();
        
        View issuedToView = CV.findViewById (R.id.issued_to);
        new PrincipalAdapter (issuedToView, L.getString (R.string.ISSUED_TO) + ":", cert.getSubjectDN ());        
        View issuedByView = CV.findViewById (R.id.issued_by);
        new PrincipalAdapter (issuedByView, L.getString (R.string.ISSUED_BY) + ":", cert.getIssuerDN());        
        // Arrays.toString gives "[a, b]", and removing the first and last characters leaves "a,
        // b"; an empty list becomes "".
        String id = Arrays.toString (HostnameVerifier.getCertficateHostnameList(cert));
        id = id.substring (1, id.length()-1);
        new TableAdapter (CV.findViewById (R.id.tail),                                         
                          L.getString (R.string.ISSUED_ON)                 + ":", cert.getNotBefore().toString(), 
                          L.getString (R.string.EXPIRES_ON)                + ":", cert.getNotAfter().toString(), 
                          L.getString (R.string.SUBJECT_ALTERNATIVE_NAME) + ":", id 
                        );
                
    }
     

    @Override
    public void onBackPressed()
    {
        // With an OK callback, back press acts as OK instead of the default dismissal.
        if (m_okCallback != null)
            m_okCallback.run();
        else
            super.onBackPressed();
    }

    
    @Override public int rootLayoutId() {return R.layout.ssl_certificate_dialog;}
}
