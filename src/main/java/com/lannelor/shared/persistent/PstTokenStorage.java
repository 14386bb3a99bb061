/*
 * Extends TokenStorage with a soft-delete state: the stored LoadedTokenData can be flagged as
 * marked for removal instead of deleted, and the overridden hasTokenData and tokenData hide such a
 * token, so ordinary callers see no token at all. disableReadOnlyAndMarkTokenForRemove clears the
 * read-only user and remember-me settings in Config and marks the token; restoreTokenData unmarks
 * it and sets its user as the read-only user again; clearMarkedForRemoving deletes a marked token
 * for good. Internal steps call super.tokenData() to reach the marked token that the override
 * hides.
 */
package com.lannelor.shared.persistent;

import com.connection.auth2.LoadedTokenData;

/**
 * PST storage with one permanent record stored in it
 */
public class PstTokenStorage extends TokenStorage
{    
    public PstTokenStorage(String name, Runnable tokenCodingErrorHandler)
    {
        super(name, tokenCodingErrorHandler);
    }

        
    /**
     * Clears read-only user and remember-me flag, then marks the stored token for removal.
     * If marking fails the PST storage is cleared.
     */
    public void disableReadOnlyAndMarkTokenForRemove()
    {
        Config.INSTANCE.readOnlyUser(null);

        Config.INSTANCE.remeberMe(false);

        if (super.hasTokenData())
        {
            LoadedTokenData invalidData = super.tokenData();
            // The marked copy is built from the current token, and the try below covers storing
            // it.
            LoadedTokenData markedForRemove = LoadedTokenData.createMarkedForRemove(invalidData);
            try
            {
                tokenData(markedForRemove);
                logger().log(".disableReadOnlyAndMarkTokenForRemove Permanent cleared: marked to be removed " + markedForRemove, true);
            } catch (Exception exp)
            {
                logger().err(".disableReadOnlyAndMarkTokenForRemove SharedPersistentStorage.clearReadOnlyAccessKey: failed to mark for removing " + invalidData +", clearing PST storage", exp);
                // If the marked token cannot be stored, the whole storage is cleared, so the old
                // token does not stay readable.
                super.clearTokenData();
                logger().log(".disableReadOnlyAndMarkTokenForRemove Permanent cleared: true" , true);
            }
        }
    }

    public void clearMarkedForRemoving()
    {
        // Only a token already marked is deleted; an unmarked token is left in place.
        if (hasTokenDataToRemove())
        {
            LoadedTokenData invalidData = super.tokenData();
            super.clearTokenData(invalidData);

            logger().log(".disableReadOnlyAndMarkTokenForRemove PstTokenStorage.clearMarkedForRemoving: " + invalidData , true);
        }
    }

    public boolean hasTokenDataToRemove()
    {
        LoadedTokenData tokenData = super.tokenData();
        // Reads the raw stored token, since the overridden tokenData() returns null for a marked
        // one.
        return tokenData != null && tokenData.isMarkedForRemove();
    }
    @Override
    public boolean hasTokenData()
    {
        // A marked token counts as absent.
        return super.hasTokenData() && !super.tokenData().isMarkedForRemove();
    }

    @Override
    public LoadedTokenData tokenData()
    {
        LoadedTokenData tokenData = super.tokenData();
        // Example: a stored token with the mark reads as null here, yet hasTokenDataToRemove still
        // returns true for it.
        return tokenData == null || tokenData.isMarkedForRemove() ? null : tokenData;
    }

    @Override
    public void clearTokenData()
    {
        // Passes the raw token, so clearing also removes a token that is marked for removal.
        LoadedTokenData tokenData1 = super.tokenData();
        clearTokenData(tokenData1);
    }

    public LoadedTokenData restoreTokenData()
    {
        LoadedTokenData tokenData = super.tokenData();
        LoadedTokenData restoredTokenData = null;
        try
        {
            // Unmarks the raw token, writes it back and sets its user as the read-only user in
            // Config.
            restoredTokenData = LoadedTokenData.createUnMarkedForRemove(tokenData);
            tokenData(restoredTokenData);
            Config.INSTANCE.readOnlyUser(restoredTokenData.user());
            logger().log(".disableReadOnlyAndMarkTokenForRemove PstTokenStorage.restoreTokenData:" + restoredTokenData, true);
        } catch (Exception e)
        {
            logger().err(String.format(".disableReadOnlyAndMarkTokenForRemove Failed to restore \"%s\"", tokenData), e);
            // Any exception while unmarking, storing or setting the user makes the method return
            // null.
            restoredTokenData = null;
        }
        return restoredTokenData;
    }

}
