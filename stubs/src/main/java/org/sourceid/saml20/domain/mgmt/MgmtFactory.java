// Stand-in for the federation server's SDK: only the members the adapter calls.
// The JWK facilitator holds one RSA signing key, made when first asked for.
package org.sourceid.saml20.domain.mgmt;

import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.lang.JoseException;

public class MgmtFactory {
    private static final JwkFacilitator FACILITATOR = new JwkFacilitator();

    public static JwkFacilitator getJwkFacilitator() {
        return FACILITATOR;
    }

    public static class JwkFacilitator {
        private RsaJsonWebKey currentRsaKey;

        public synchronized RsaJsonWebKey getCurrentRsaKey() {
            if (currentRsaKey == null) {
                try {
                    currentRsaKey = RsaJwkGenerator.generateJwk(2048);
                    currentRsaKey.setKeyId("pf-signing-" + System.currentTimeMillis());
                } catch (JoseException e) {
                    throw new IllegalStateException("Unable to generate the RSA signing key", e);
                }
            }
            return currentRsaKey;
        }
    }
}
