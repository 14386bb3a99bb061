/*
 * One row of the scanner list. It is either a scanner entry (type 0) that holds its scanner, or a
 * scanner-less header, loading or no-data row (types 1 to 4) whose text is a localized string.
 */
package com.lannelor.shared.activity.scanners;

import amc.table.NonActionableTableRow;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import scanner.Scanner;

public class ScannerRow extends NonActionableTableRow {

    public final Scanner   m_scanner;
    public final int       m_type;


    public ScannerRow(Scanner scanner, int type) {
        super();
        m_scanner = scanner;
        m_type = type;
        // every type except a plain scanner entry is an auxiliary row
        if (type != 0) {
            auxiliary(true);
        }
    }

    /**
     * Only type 0 reads the scanner, so the other types are safe with a null scanner. Unknown
     * types fall through to the empty string below.
     */
    public String text() {
        switch (m_type) {
            case 0:
                return m_scanner.text();

            case 2:
                return L.getString(R.string.CLOUD_SCANNERS);

            case 4:
                return L.getString(R.string.NO_DATA);

            case 3:
                return L.getString(R.string.LOADING);



            case 1:
                return L.getString(R.string.DEVICE_SCANNERS);


            default:

        }
        return "";
    }

    public boolean      isFromCloud() {
        // Header and status rows have no scanner, so they count as not from the cloud.
        return m_scanner != null ? m_scanner.fromCloud() : false;
    }

    public Scanner      scanner() {
        return m_scanner;
    }

    public int          type    () {
        return m_type;
    }

}
