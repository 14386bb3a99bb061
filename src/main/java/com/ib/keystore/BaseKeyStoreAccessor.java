/*
 * Wraps the Android KeyStore to create, look up, delete and use 2048-bit RSA key pairs, each
 * stored under an alias that a subclass derives from an owner object. The constructor opens the
 * store once and records whether the first existing key sits in secure hardware. Later operations
 * share m_keyStore, and the methods that touch it directly are synchronized on the instance. A key
 * must exist, through generateStoreKey or generateGeneralKeysIfNecessary, before encryptData and
 * decryptData can use it. Subclasses supply logging, alias naming, default expiration, date
 * formatting and the handler for an unreadable key, while static flags force lookup, encryption or
 * decryption failures.
 */
package com.ib.keystore;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.lannelor.shared.persistent.Config;
import com.ib.utils.BaseNamedLogger;
import com.ib.utils.StatDataNano;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import utils.BaseDeviceInfo;

public abstract class BaseKeyStoreAccessor
{
    /**
     * This is initialized by calling the abstract createNamedLogger() before any subclass field
     * initializer or constructor body has run, so an override must not depend on subclass state.
     */
    public final BaseNamedLogger LOG = createNamedLogger();

    /**
     * When set, keyEntry(Object) throws for the owner whose alias equals this alias;
     * keyEntry(String) does not check it. The field is static, so it affects every instance.
     */
    public static IStoreKeyAlias   m_simulateRetrieveKeyFailure;
    /**
     * Static flags shared by all instances; when set, encryptData and decryptData throw
     * KeyStoreException before touching any key.
     */
    public static final AtomicBoolean m_simulateEncryptError = new AtomicBoolean();
    public static final AtomicBoolean m_simulateDecryptError = new AtomicBoolean();

    /**
     * Null when the store could not be opened. isHardwareBackedKeyStore and generateStoreKey then
     * return false, deleteStoreKey does nothing, keyEntry(String) returns null, and logKeys logs
     * an empty list.
     */
    public volatile KeyStore               m_keyStore;
    /**
     * Fixed at construction: if the store holds no keys at that point, this stays false even after
     * keys are created later.
     */
    public final boolean                   m_isHardwareBacked;



    /**
     * The hardware check and logKeys run here, calling the subclass's err() and logSecrets() while
     * the subclass is still under construction.
     */
    public BaseKeyStoreAccessor()
    {
        boolean hardwareBacked = false;
        try
        {
            KeyStore keyStore;

            // simulate no support of the AndroidKeyStore if needed
            if( BaseDeviceInfo.instance().isDailyOrDevBuild() && Config.INSTANCE.noAndroidKeyStoreSimulation() )
            {
                logger().warning( "MOBILEPLAT-4740: simulating no KeyStore" );
                keyStore = KeyStore.getInstance( "MOBILEPLAT-4740" );
            }
            else
                keyStore = KeyStore.getInstance( "AndroidKeyStore" );

            if( keyStore != null )
            {
                keyStore.load( null );

                // The check reads m_keyStore, so it is assigned first.
                m_keyStore = keyStore;
                hardwareBacked = isHardwareBackedKeyStore();
                logKeys( "Key store init done!" );
            }
            else
                logger().err( String.format( "%s is missing", "AndroidKeyStore" ) );

            m_keyStore = keyStore;
        }
        catch( Throwable e )
        {
            // Any failure, including an unknown store type, leaves the accessor without a store
            // instead of escaping the constructor.
            m_keyStore = null;
            logger().err( "Key store init failed.", e );
        }

        m_isHardwareBacked = hardwareBacked;
    }



    public final
    synchronized
    boolean isHardwareBackedKeyStore() throws KeyStoreException
    {
        if( m_keyStore == null )
            return false;

        boolean isHardwareBackedKeyStore = false;
        Enumeration<String> aliases = m_keyStore.aliases();
        // Only the first alias the store returns is examined; an empty store, or any error while
        // reading its KeyInfo, yields false.
        if( aliases.hasMoreElements() )
        {
            String alias = aliases.nextElement();
            try
            {
                KeyStore.PrivateKeyEntry keyEntry = keyEntry( alias );
                PrivateKey privateKey = keyEntry.getPrivateKey();
                // KeyInfo is only obtainable through a KeyFactory of the AndroidKeyStore provider,
                // using the key's own algorithm.
                KeyFactory factory = KeyFactory.getInstance( privateKey.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec( privateKey, KeyInfo.class );
                isHardwareBackedKeyStore = keyInfo.isInsideSecureHardware();
            }
            catch( Exception e )
            {
                err( "isHardwareBackedKeyStore error: " + e, e );
            }
        }

        return isHardwareBackedKeyStore;
    }




    public abstract void err( String message, Throwable e );


    public abstract BaseNamedLogger createNamedLogger();


    public abstract boolean logSecrets();


    public abstract long newKeyExpiration( Object keyOwner );


    public abstract String formatFixDateEng( Date date );


    public abstract String keyAlias( Object keyOwner );


    public abstract void onFatalError( Object keyOwner );


    public BaseNamedLogger logger()
    {
        return LOG;
    }


    public boolean isHardwareBacked()
    {
        return m_isHardwareBacked;
    }



    public boolean generateStoreKey( Object keyOwner, long expiration, boolean forceUpdate,
            Context context )
    {
        final String alias = keyAlias( keyOwner );
        return generateStoreKey( keyOwner, alias, expiration, forceUpdate, context );
    }



    /**
     * Returns true when a key is generated, or when the alias already exists and forceUpdate is
     * false. Returns false if the store is missing or generation throws.
     */
    public final synchronized boolean generateStoreKey( Object keyOwner, String alias, long expiration,
                                                   boolean forceUpdate, Context context )
    {
        if( m_keyStore == null )
            return false;

        boolean success = false;

        // Zero asks the subclass for a default expiration, and that result then goes through the
        // checks below.
        if( expiration == 0 )
            expiration = newKeyExpiration( keyOwner );

        try
        {
            if( m_keyStore.containsAlias( alias ) )
            {
                // With forceUpdate the old entry is removed before regeneration; deleteStoreKey
                // locks the same monitor, which works because Java intrinsic locks are reentrant.
                if( !forceUpdate )
                    return true;

                // delete
                deleteStoreKey( alias );
            }

            // Create new key if needed
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add( Calendar.YEAR, 15 );

            Date expirationDate = null;
            // A positive value is an epoch time in milliseconds. Zero or a negative value left
            // after the default lookup falls back to fifteen years from now; for example, -1 gives
            // a certificate valid from now until now plus 15 years.
            if( expiration > 0 )
                expirationDate = new Date( expiration );
            else
                expirationDate = end.getTime();

            Date startDate = start.getTime();
            LOG.log( String.format( "KeyStoreAccessor.generateStoreKey for \"%s\" start date=\"%s\", end date=\"%s\"", keyOwner, formatFixDateEng( startDate ), formatFixDateEng( expirationDate ) ), true );

            StatDataNano statData = new StatDataNano();
            statData.enter();

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance( KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore" );

            // The key is limited to encrypt and decrypt with PKCS#1 v1.5 padding, so the ciphers
            // in encryptData and decryptData must keep RSA/ECB/PKCS1Padding. The not-before and
            // not-after dates go into the key's certificate, whose public key encryptData reads.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder( alias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT ).
                setDigests( KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512 ).
                setEncryptionPaddings( KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1 ).
                setCertificateSerialNumber( BigInteger.TEN ).
                setCertificateNotBefore( startDate ).
                setCertificateNotAfter( expirationDate ).setKeySize( 2048 );

            // Build the specification.
            KeyGenParameterSpec spec = builder.build();
            keyPairGenerator.initialize( spec );
            KeyPair pair = keyPairGenerator.generateKeyPair();
            statData.exit();
            LOG.log( "Generated " + alias + " " + statData.log(), true );

            // Key details are logged only when the subclass enables secret logging.
            if( logSecrets() )
                LOG.log( "\n prk=" + pair.getPrivate().toString() + "\n puk=" + pair.getPublic().toString(), true );

            success = true;
        }
        catch( Exception e )
        {
            LOG.err( "Failed to generate key store key!", e );
        }

        return success;
    }


    /**
     * Removes the entry, then logs the remaining aliases, which are listed only when logSecrets()
     * is true.
     */
    public final synchronized void deleteStoreKey( String alias ) throws KeyStoreException
    {
        if( m_keyStore == null )
            return;

        m_keyStore.deleteEntry( alias );
        logKeys( "Key deleted!" );
    }



    public byte[] encryptData( Object keyOwner, byte[] data ) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException
    {
        final String alias = keyAlias( keyOwner );
        return encryptData( alias, data );
    }


    /**
     * Encrypts with the public key from the entry's certificate; closing the CipherOutputStream
     * runs the final cipher step, so the output array is read only after close().
     */
    public byte[] encryptData( String alias, byte[] data ) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException
    {
        if( m_simulateEncryptError.get() )
            throw new KeyStoreException( "Simulated Encryption exception (BZ99573/99580)" );

        KeyStore.PrivateKeyEntry privateKeyEntry = keyEntry( alias );
        Certificate certificate = privateKeyEntry.getCertificate();
        PublicKey publickey = certificate.getPublicKey();
        Cipher cipherRSA = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
        cipherRSA.init( Cipher.ENCRYPT_MODE, publickey );
        ByteArrayOutputStream bArrayOutputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream( bArrayOutputStream, cipherRSA );
        cipherOutputStream.write( data );
        cipherOutputStream.close();
        byte[] ret = bArrayOutputStream.toByteArray();
        LOG.log( "data encrypted", true );
        return ret;
    }



    /**
     * Only this owner-based lookup honours the retrieve-failure hook; callers passing an alias
     * string go straight to keyEntry(String).
     */
    public KeyStore.PrivateKeyEntry keyEntry( Object keyOwner ) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
    {
        final String alias = keyAlias( keyOwner );

        if( m_simulateRetrieveKeyFailure != null && TextUtils.equals( alias, m_simulateRetrieveKeyFailure.alias() ) )
            throw new KeyStoreException( "Simulated KeyEntry Exception (MOBILEPLAT-163, MOBILEPLAT-11612)" );

        return keyEntry( alias );
    }


    /**
     * Returns null when the store is missing, or when the alias has no entry, as KeyStore.getEntry
     * does; the cast expects a private-key entry.
     */
    public final synchronized KeyStore.PrivateKeyEntry keyEntry( String alias ) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
    {
        if( m_keyStore == null )
            return null;

        return (KeyStore.PrivateKeyEntry) m_keyStore.getEntry( alias, null );
    }





    public byte[] decryptData( Object keyOwner, byte[] data ) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException
    {
        final String alias = keyAlias( keyOwner );
        return decryptData( alias, data );
    }


    /**
     * Decrypts with the private key by reading the CipherInputStream one byte at a time into a
     * list, then copying it into an array of exact size.
     */
    public byte[] decryptData( String alias, byte[] data ) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, NoSuchPaddingException
    {
        if( m_simulateDecryptError.get() )
            throw new KeyStoreException( "Simulated Decryption Exception (BZ99573/99580)" );

        KeyStore.PrivateKeyEntry privateKeyEntry = keyEntry( alias );
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();
        Cipher cipherRSA = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
        cipherRSA.init( Cipher.DECRYPT_MODE, privateKey );
        CipherInputStream cipherInputStream = new CipherInputStream( new ByteArrayInputStream( data ), cipherRSA );
        List<Byte> bytes = new ArrayList<>();
        int value;

        while( (value = cipherInputStream.read()) != -1 )
            bytes.add( (byte) value );

        int size = bytes.size();
        final byte[] ret = new byte[size];
        for( int i = 0; i < size; i++ )
            ret[i] = bytes.get( i );

        LOG.log( "data decrypted", true );
        return ret;
    }


    /**
     * Alias names are collected only when logSecrets() is true; otherwise the log shows the title
     * followed by [].
     */
    public final synchronized void logKeys( String title ) throws KeyStoreException
    {
        List<String> aliases = new ArrayList<>();
        if( m_keyStore != null && logSecrets() )
        {
            Enumeration<String> en = m_keyStore.aliases();
            while( en.hasMoreElements() )
                aliases.add( en.nextElement() );
        }

        LOG.log( title + "\n" + aliases.toString(), true );
    }



    /**
     * Makes sure the owner has a key: if reading it throws or finds nothing, a key is generated
     * with the default expiration. When the read threw, the error text (its message, or toString()
     * when the message is null) is reported and onFatalError is called for the owner.
     */
    public void generateGeneralKeysIfNecessary( Object keyOwner, Context context )
    {
        KeyStore.PrivateKeyEntry privateKeyEntry = null;
        String error = null;

        try
        {
            privateKeyEntry = keyEntry( keyOwner );
        }
        catch( Throwable e )
        {
            error = e.getMessage();
            if( error == null )
                error = e.toString();

            err( String.format( "Failed read key for %s", keyOwner ), e );
        }

        if( privateKeyEntry == null )
        {
            try
            {
                // forceUpdate is true, so an unreadable entry under the same alias is deleted and
                // replaced rather than kept.
                generateStoreKey( keyOwner, 0, true, context );
            }
            catch( Throwable e )
            {
                err( String.format( "Failed generate key for %s", keyOwner ), e );
            }

            if( !TextUtils.isEmpty( error ) )
            {
                // reading the existing key failed: report it as fatal for this owner
                err( String.format( "Due error removed \"%s\" token:", keyOwner ) + error, null );
                onFatalError( keyOwner );
            }
        }
    }
}
