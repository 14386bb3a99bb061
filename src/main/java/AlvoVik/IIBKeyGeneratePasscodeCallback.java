package AlvoVik;

public interface IIBKeyGeneratePasscodeCallback extends IBaseCallback {
    /**
     @abstract generate result callback - Success callback
     @param passcode
     generated passcode
     @param locked
     indicating whether ocra key for this passcode is locked
     */
    void success(final String passcode, boolean locked);
}
