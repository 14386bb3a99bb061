/*
 * Builds scanner storage requests of type "SS". Each request carries a fresh request id and an
 * action code, then per-scanner id and hash tags and, when nonzero, a flags tag. The static
 * factories choose the action and the flag value. The list-based constructor reads ids, names,
 * JSON parameters and hashes from IWatchListData items, so any list passed in must hold only such
 * items or the cast in its loop fails.
 */
package fenlemex;

import com.connection.util.BaseUtils;

import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

public class ScannerStorageMessage extends BaseMessage {
    
    public static ScannerStorageMessage getScannerByIdMessage(String pageId, String pageHash) {
        return new ScannerStorageMessage(ScannerStorageAction.GET, pageId, pageHash, 0L);
    }
    
    public static ScannerStorageMessage getScannerForPreviewByIdMessage(String pageId) {
        // The preview fetch sends the id with flags 128 and no hash, because a null hash adds no
        // hash tag.
        return new ScannerStorageMessage(ScannerStorageAction.GET, pageId, null, 128L);
    }
    
    public static ScannerStorageMessage getSaveScannersMessage(List scanners) {
        return new ScannerStorageMessage(ScannerStorageAction.SAVE, scanners, 0L);
    }
    
    public static ScannerStorageMessage getSaveScannersMessageOnUpgrade(List scanners) {
        return new ScannerStorageMessage(ScannerStorageAction.SAVE, scanners, 32L);
    }
    
    public static ScannerStorageMessage getCloseScannerMessage(String pageId, String pageHash) {
        return new ScannerStorageMessage(ScannerStorageAction.CLOSE, pageId, pageHash, 0L);
    }
    
    public static ScannerStorageMessage getCloseScannersMessage(List scanners) {
        return new ScannerStorageMessage(ScannerStorageAction.CLOSE, scanners, 0L);
    }
    
    public static ScannerStorageMessage getScannersListMessage(List scanners) {
        ScannerStorageMessage m = new ScannerStorageMessage(ScannerStorageAction.LIST);
        m.addScannerIdWithHash(scanners);
        return m;
    }
    
    /**
     * Every other constructor starts here, so the request id and action tags always come first in
     * the message.
     */
    public ScannerStorageMessage(ScannerStorageAction action) {
        super("SS");
        add(FixTags.REQUEST_ID.mkTag("SS." + createNextRequestID()));
        add(FixTags.WL_ACTION.mkTag(action.action()));
    }
    
    public ScannerStorageMessage(ScannerStorageAction action, String pageId, String pageHash, long flags) {
        this(action);
        add(FixTags.WL_ID.mkTag(pageId));
        if (BaseUtils.isNotNull(pageHash)) {
            add(FixTags.WL_HASH.mkTag(pageHash));
        }
        
        // A zero flag value adds no tag at all.
        if (flags != 0L) {
            add(FixTags.WL_FLAGS.mkTag(flags));
        }
    }
    
    public ScannerStorageMessage(ScannerStorageAction aStorageAction, List scanners, long flags) {
        this(aStorageAction);
        // Tags repeat once per scanner: the id, then the name and JSON parameters for SAVE only,
        // then the hash. The receiver can therefore group them by their order.
        for (IWatchListData scanner : (List<IWatchListData>)scanners) {
            add(FixTags.WL_ID.mkTag(scanner.pageId()));
            
            switch (aStorageAction) {
                case SAVE:
                    add(FixTags.WL_NAME.mkTag(scanner.pageName()));
                    
                    add(FixTags.JSON_PAYLOAD.mkTag(scanner.scannerJsonParams()));
                    break;
                default: 
            }
            
            add(FixTags.WL_HASH.mkTag(scanner.pageHash()));
        }
        // Unlike the single-id form, the flags here come after all the scanner tags.
        if (flags != 0L) {
            add(FixTags.WL_FLAGS.mkTag(flags));
        }
    }
    
    /**
     * Appends one id and hash pair per scanner, as the LIST request uses.
     */
    public final void addScannerIdWithHash(List scanners) {
        for (IWatchListData scanner : (List<IWatchListData>)scanners) {
            add(FixTags.WL_ID.mkTag(scanner.pageId()));
            add(FixTags.WL_HASH.mkTag(scanner.pageHash()));
        }
    }

}
