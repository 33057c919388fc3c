package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.Pkcs12KeyStore;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * KeyStore "PKCS12Compat": the PKCS #12 store that also loads files from other tools whose
 * EncryptedData uses a cipher not available here (such as RC2-40 for the certificates): that
 * content is skipped instead of failing the load. The MAC still covers the whole store.
 */
public class Pkcs12CompatKeyStore extends Pkcs12KeyStore {

    /** An empty SafeContents. */
    private static final byte[] EMPTY = {0x30, 0x00};

    public Pkcs12CompatKeyStore(FipsContext fipsContext, List<DeviceType> deviceTypes) {
        super(fipsContext, deviceTypes);
    }

    @Override
    protected byte[] decryptContentInfo(byte[] encrypted, char[] password) throws IOException, NoSuchAlgorithmException {
        try {
            return super.decryptContentInfo(encrypted, password);
        } catch (NoSuchAlgorithmException e) {
            // An empty SafeContents drops the bags of this one ContentInfo, and loading goes on
            // with the others. A clone is returned so no caller can change the shared constant.
            return EMPTY.clone();
        } catch (IOException e) {
            // An unknown PBES2 cipher or PRF (see Pbes2Params).
            if (!(e.getCause() instanceof NoSuchAlgorithmException)) {
                // Any other I/O failure still fails the load.
                throw e;
            }
            return EMPTY.clone();
        }
    }
}
