/*
 * Stand-in support, not part of the library: the SM2 and SM3 work shared by the stand-ins for the
 * HSM's SDF SDK, the signing server's SDK and the USB key's native library, done with
 * BouncyCastle. Key pairs are kept by name in keys.properties inside a state folder, so a later
 * run sees the same keys.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Properties;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * Does SM2 and SM3 work with BouncyCastle on the sm2p256v1 curve. Each private key is read by name
 * from keys.properties in the given folder, or made and saved there on first use, and its public
 * point is derived from it. Signing and verifying take a 32-byte digest that digestWithZ and
 * finish build over the Z value and then the message. Encryption output is laid out as C1, then
 * C3, then C2.
 */
public final class Sm2 {

    public static final byte[] DEFAULT_ID = "1234567812345678".getBytes();

    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    public static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);
    private static final SecureRandom RANDOM = new SecureRandom();

    private Sm2() {
    }

    public static byte[] random(int length) {
        byte[] out = new byte[length];
        RANDOM.nextBytes(out);
        return out;
    }

    /** The private key stored under name in folder, made and saved on first use. */
    public static synchronized BigInteger privateKey(File folder, String name) {
        File file = new File(folder, "keys.properties");
        Properties keys = new Properties();
        try {
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keys.load(in);
                }
            }
            String hex = keys.getProperty(name);
            if (hex == null) {
                BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, DOMAIN.getN().subtract(BigInteger.ONE), RANDOM);
                hex = d.toString(16);
                keys.setProperty(name, hex);
                folder.mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    keys.store(out, "stand-in key pairs");
                }
            }
            return new BigInteger(hex, 16);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in key store " + file + ": " + e.getMessage(), e);
        }
    }

    public static ECPoint publicPoint(BigInteger d) {
        return DOMAIN.getG().multiply(d).normalize();
    }

    public static ECPoint point(byte[] x, byte[] y) {
        return DOMAIN.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)).normalize();
    }

    public static byte[] fixed32(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }

    /** A digest started with the SM2 Z value of the public key and ID, ready for the message. */
    public static SM3Digest digestWithZ(ECPoint q, byte[] id) {
        SM3Digest digest = new SM3Digest();
        int bits = id.length * 8;
        digest.update((byte) (bits >> 8));
        digest.update((byte) bits);
        digest.update(id, 0, id.length);
        for (BigInteger v : new BigInteger[]{DOMAIN.getCurve().getA().toBigInteger(), DOMAIN.getCurve().getB().toBigInteger(),
                DOMAIN.getG().getAffineXCoord().toBigInteger(), DOMAIN.getG().getAffineYCoord().toBigInteger(),
                q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()}) {
            digest.update(fixed32(v), 0, 32);
        }
        byte[] z = new byte[32];
        digest.doFinal(z, 0);
        digest.update(z, 0, z.length);
        return digest;
    }

    public static byte[] finish(SM3Digest digest) {
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** SM2 signature {r, s} over the 32-byte digest e. */
    public static BigInteger[] sign(BigInteger d, byte[] e) {
        BigInteger n = DOMAIN.getN();
        BigInteger eValue = new BigInteger(1, e);
        BigInteger dInverse = BigIntegers.modOddInverse(n, d.add(BigInteger.ONE));
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            BigInteger r = eValue.add(publicPoint(k).getAffineXCoord().toBigInteger()).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = dInverse.multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return new BigInteger[]{r, s};
            }
        }
    }

    public static boolean verify(ECPoint q, byte[] e, BigInteger r, BigInteger s) {
        BigInteger n = DOMAIN.getN();
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = DOMAIN.getG().multiply(s).add(DOMAIN.getCurve().importPoint(q).multiply(t)).normalize();
        return new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /** SM2 encryption: 0x04 || x || y, then the 32-byte hash, then the ciphertext. */
    public static byte[] encrypt(ECPoint q, byte[] data) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, DOMAIN), RANDOM));
        return engine.processBlock(data, 0, data.length);
    }

    public static byte[] decrypt(BigInteger d, byte[] cipher) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
        return engine.processBlock(cipher, 0, cipher.length);
    }
}
