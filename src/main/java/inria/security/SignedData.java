package inria.security;

import java.io.InputStream;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.Signer;

/**
 * Verifies data for an identity of the system identity scope, the same
 * database that channel subscribers check signer IDs in, and signs it when
 * that identity is a signer with its private key.
 */
public class SignedData {
    private PrivateKey privateKey;
    private PublicKey publicKey;

    /**
     * @param certificate the name of the signer.
     */
    public SignedData(String certificate) throws SignatureException {
	IdentityScope scope = IdentityScope.getSystemScope();
	Identity id = scope == null ? null : scope.getIdentity(certificate);
	if (id == null || id.getPublicKey() == null)
	    throw new SignatureException("no signer " + certificate);
	// Only a Signer identity yields a private key. Any other identity can verify, but sign then
	// throws.
	if (id instanceof Signer)
	    privateKey = ((Signer) id).getPrivateKey();
	publicKey = id.getPublicKey();
    }

    private static Signature update(Signature sig, InputStream in) throws Exception {
	byte[] buf = new byte[1024];
	int n;
	// Reads to end of stream. The stream is not closed here.
	while ((n = in.read(buf)) > 0)
	    sig.update(buf, 0, n);
	return sig;
    }

    private static Signature signature(String keyAlgorithm) throws Exception {
	// The algorithm name comes from the key, e.g. a DSA key gives "SHA1withDSA". getInstance
	// throws if no provider offers it.
	return Signature.getInstance("SHA1with" + keyAlgorithm);
    }

    /**
     * @return the signature of all the data of the stream.
     */
    public byte[] sign(InputStream in) throws Exception {
	if (privateKey == null)
	    throw new SignatureException("no private key");
	Signature sig = signature(privateKey.getAlgorithm());
	sig.initSign(privateKey);
	return update(sig, in).sign();
    }

    /**
     * Uses the public key, so this works whether or not the identity is a signer.
     */
    public boolean verify(InputStream in, byte[] signature) throws Exception {
	Signature sig = signature(publicKey.getAlgorithm());
	sig.initVerify(publicKey);
	return update(sig, in).verify(signature);
    }
}
