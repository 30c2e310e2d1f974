/*
 * Holds what is needed to open a key store: a resource id, its format, its password and the
 * KeyStore object itself. All four are plain mutable fields with no checks, so each one stays
 * null, or zero for the id, until its setter is called. The setters can be called in any order.
 */
package de.obvovan.lib.backend.task.security;

import java.security.KeyStore;

public class CertificateStore {

    //------------------------------------------------------------------------------------
    // ***** Fields ****
    //------------------------------------------------------------------------------------

    private KeyStore mKeyStore;
    private String mPassword;
    /**
     * The int defaults to 0 until setKeystoreResourceId is called, so a caller cannot tell 0 from
     * an unset id.
     */
    private int mKeystoreResourceId;
    private String mKeystoreFormat;

    //------------------------------------------------------------------------------------
    // ***** Getter/Setter ****
    //------------------------------------------------------------------------------------

    public int getKeystoreResourceId() {
        return mKeystoreResourceId;
    }

    public void setKeystoreResourceId(final int _keystoreResourceId) {
        mKeystoreResourceId = _keystoreResourceId;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(final String _password) {
        mPassword = _password;
    }

    /**
     * Returns whatever reference was last set, or null. No loading happens in this class.
     */
    public KeyStore getKeyStore() {
        return mKeyStore;
    }

    public void setKeyStore(final KeyStore _keyStore) {
        mKeyStore = _keyStore;
    }

    public String getKeystoreFormat() {
        return mKeystoreFormat;
    }

    public void setKeystoreFormat(final String _keystoreFormat) {
        mKeystoreFormat = _keystoreFormat;
    }
}
