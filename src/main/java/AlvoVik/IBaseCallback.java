package AlvoVik;

public interface IBaseCallback {
    /**
     *  callback - Fail callback
     *
     *  @param error The error that caused the function to fail
     */
    void fail(KeyCallbackError error);
}
