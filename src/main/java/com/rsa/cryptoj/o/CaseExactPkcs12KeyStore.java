package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cmp.DeviceType;
import com.rsa.cryptoj.cmp.FipsContext;
import com.rsa.cryptoj.cmp.Pkcs12KeyStore;

import java.util.List;

/** KeyStore "CaseExactPKCS12": the PKCS #12 store with aliases kept exactly as given. */
public class CaseExactPkcs12KeyStore extends Pkcs12KeyStore {

    public CaseExactPkcs12KeyStore(FipsContext fipsContext, List<DeviceType> deviceTypes) {
        super(fipsContext, deviceTypes);
    }

    @Override
    protected String normalizeAlias(String alias) {
        // Returning the alias unchanged keeps "Key" and "key" as distinct entries.
        return alias;
    }
}
