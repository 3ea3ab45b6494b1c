/*
 * Stand-in for the USB key's native library safekey, not the real device: stubs/native/safekey.c
 * hands each JNIAPI native that UsbKeyUtil calls to the static method of the same name here,
 * which does the work with BouncyCastle. Two devices, each with its card id, its SM2 key pairs by
 * key id, its files and the PIN 111111; every open hands out a new handle. A key pair sits at two
 * consecutive key ids, public then private, as ContainerEnum lays them out; pairs are made on
 * first use. The state is kept in the folder named by the system property safekey.state.dir (by
 * default safekey-standin under the system's temp folder), so a later run sees the same keys and
 * files.
 */
package standin;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

public final class SafeKeyStandIn {

    private static final int DEVICE_COUNT = 2;
    private static final long HANDLE_BASE = 0x5A0000;
    private static final String PIN = "111111";
    private static final AtomicLong OPENS = new AtomicLong();

    private SafeKeyStandIn() {
    }

    /** The device a handle was opened on; handles of one device differ by DEVICE_COUNT steps. */
    private static File device(long handle) {
        if (handle < HANDLE_BASE) {
            return null;
        }
        long index = (handle - HANDLE_BASE) % DEVICE_COUNT;
        File folder = new File(System.getProperty("safekey.state.dir",
                System.getProperty("java.io.tmpdir") + "/safekey-standin"), "dev" + index);
        folder.mkdirs();
        return folder;
    }

    public static int EnumDev(int type, int[] count) {
        count[0] = DEVICE_COUNT;
        return JNIAPI.XKR_OK;
    }

    public static int OpenDev(int index, long[] dev) {
        if (index < 0 || index >= DEVICE_COUNT) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        dev[0] = HANDLE_BASE + index + DEVICE_COUNT * OPENS.getAndIncrement();
        return JNIAPI.XKR_OK;
    }

    public static int GenRandom(long dev, int length, byte[] out) {
        if (device(dev) == null) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        System.arraycopy(Sm2.random(length), 0, out, 0, length);
        return JNIAPI.XKR_OK;
    }

    public static int VerifyPIN(long dev, int role, byte[] pin, int pinLength) {
        if (device(dev) == null) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        return PIN.equals(new String(pin, 0, pinLength, StandardCharsets.UTF_8)) ? JNIAPI.XKR_OK : JNIAPI.XKR_PASSWORD;
    }

    public static int GetDevInfo(long dev, XDJA_DEVINFO info) {
        if (device(dev) == null) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        info.cardid = ("SAFEKEY-STANDIN-" + (dev - HANDLE_BASE) % DEVICE_COUNT).getBytes(StandardCharsets.UTF_8);
        return JNIAPI.XKR_OK;
    }

    // ---------------------------------------------------------------- files

    public static int CreateFile(long dev, XDJA_FILE file) {
        File folder = device(dev);
        if (folder == null) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        File target = new File(folder, "file-" + Hex.toHexString(file.id));
        if (target.exists()) {
            return JNIAPI.XKR_FILE_EXIST;
        }
        try (RandomAccessFile raf = new RandomAccessFile(target, "rw")) {
            raf.setLength(file.room & 0xFFFF);
            return JNIAPI.XKR_OK;
        } catch (IOException e) {
            return JNIAPI.XKR_IO_FAILED;
        }
    }

    public static int WriteFile(long dev, byte[] fileId, int offset, int length, byte[] in) {
        return access(dev, fileId, offset, length, in, true);
    }

    public static int ReadFile(long dev, byte[] fileId, int offset, int length, byte[] out) {
        return access(dev, fileId, offset, length, out, false);
    }

    /** Writes or reads length bytes at offset in an existing file, never past its end. */
    private static int access(long dev, byte[] fileId, int offset, int length, byte[] buffer, boolean write) {
        File folder = device(dev);
        if (folder == null) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        File target = new File(folder, "file-" + Hex.toHexString(fileId));
        if (!target.exists()) {
            return JNIAPI.XKR_FILE_NOT_EXIST;
        }
        try (RandomAccessFile raf = new RandomAccessFile(target, write ? "rw" : "r")) {
            if (offset + length > raf.length()) {
                return write ? JNIAPI.XKR_NO_FILE_SPACE : JNIAPI.XKR_FILE_CONTENT;
            }
            raf.seek(offset);
            if (write) {
                raf.write(buffer, 0, length);
            } else {
                raf.readFully(buffer, 0, length);
            }
            return JNIAPI.XKR_OK;
        } catch (IOException e) {
            return JNIAPI.XKR_IO_FAILED;
        }
    }

    // ---------------------------------------------------------------- SM2

    /** The private key of the pair whose public key id is given. */
    private static BigInteger key(File folder, byte[] publicKeyId) {
        return Sm2.privateKey(folder, "pair." + Hex.toHexString(publicKeyId));
    }

    private static byte[] publicKeyIdOf(byte[] privateKeyId) {
        int id = ((privateKeyId[0] & 0xFF) << 8 | (privateKeyId[1] & 0xFF)) - 1;
        return new byte[]{(byte) (id >> 8), (byte) id};
    }

    public static int SM2Encrypt(long dev, byte[] keyId, XDJA_SM2_PUBKEY publicKey, byte[] in, int length,
                                 byte[] out, int[] outLength) {
        File folder = device(dev);
        if (folder == null) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        ECPoint q = publicKey != null ? Sm2.point(publicKey.x, publicKey.y) : Sm2.publicPoint(key(folder, keyId));
        try {
            byte[] cipher = Sm2.encrypt(q, Arrays.copyOf(in, length));
            if (cipher.length > out.length) {
                return JNIAPI.XKR_OUTBUF_SIZE;
            }
            System.arraycopy(cipher, 0, out, 0, cipher.length);
            outLength[0] = cipher.length;
            return JNIAPI.XKR_OK;
        } catch (InvalidCipherTextException e) {
            return JNIAPI.XKR_INVALID_DATA;
        }
    }

    public static int SM2Decrypt(long dev, byte[] privateKeyId, byte[] in, int length, byte[] out, int[] outLength) {
        File folder = device(dev);
        if (folder == null) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        try {
            byte[] plain = Sm2.decrypt(key(folder, publicKeyIdOf(privateKeyId)), Arrays.copyOf(in, length));
            if (plain.length > out.length) {
                return JNIAPI.XKR_OUTBUF_SIZE;
            }
            System.arraycopy(plain, 0, out, 0, plain.length);
            outLength[0] = plain.length;
            return JNIAPI.XKR_OK;
        } catch (InvalidCipherTextException e) {
            return JNIAPI.XKR_DECRYPT_FAIL;
        }
    }

    /**
     * Hash type 1 (SIGN_NOHASH) takes the raw data: SM3 over the Z value of the key and the ID
     * 1234567812345678, then the data. Hash type 0 takes the 32-byte digest itself.
     */
    private static byte[] digest(ECPoint q, int hashType, byte[] in, int length) {
        if (hashType == JNIAPI.SIGN_HASH) {
            return Arrays.copyOf(in, length);
        }
        SM3Digest digest = Sm2.digestWithZ(q, Sm2.DEFAULT_ID);
        digest.update(in, 0, length);
        return Sm2.finish(digest);
    }

    public static int SM2Sign(long dev, byte[] publicKeyId, byte[] privateKeyId, int hashType, byte[] in, int length,
                              byte[] out, int[] outLength) {
        File folder = device(dev);
        if (folder == null) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        if (hashType == JNIAPI.SIGN_HASH && length != 32) {
            return JNIAPI.XKR_DATA_PARAMETER;
        }
        BigInteger d = key(folder, publicKeyId);
        BigInteger[] rs = Sm2.sign(d, digest(Sm2.publicPoint(d), hashType, in, length));
        System.arraycopy(Sm2.fixed32(rs[0]), 0, out, 0, 32);
        System.arraycopy(Sm2.fixed32(rs[1]), 0, out, 32, 32);
        outLength[0] = 64;
        return JNIAPI.XKR_OK;
    }

    public static int SM2SignVerify(long dev, byte[] keyId, int hashType, XDJA_SM2_PUBKEY publicKey, byte[] in,
                                    int length, byte[] sign) {
        File folder = device(dev);
        if (folder == null) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        if (sign.length < 64 || (hashType == JNIAPI.SIGN_HASH && length != 32)) {
            return JNIAPI.XKR_DATA_PARAMETER;
        }
        ECPoint q = publicKey != null ? Sm2.point(publicKey.x, publicKey.y) : Sm2.publicPoint(key(folder, keyId));
        boolean ok = Sm2.verify(q, digest(q, hashType, in, length), new BigInteger(1, Arrays.copyOf(sign, 32)),
                new BigInteger(1, Arrays.copyOfRange(sign, 32, 64)));
        return ok ? JNIAPI.XKR_OK : JNIAPI.XKR_SIGN_VERIFY;
    }

    public static int ReadSm2PubKey(long dev, byte[] keyId, XDJA_SM2_PUBKEY publicKey) {
        File folder = device(dev);
        if (folder == null) {
            return JNIAPI.XKR_NO_HANDLE;
        }
        ECPoint q = Sm2.publicPoint(key(folder, keyId));
        publicKey.x = Sm2.fixed32(q.getAffineXCoord().toBigInteger());
        publicKey.y = Sm2.fixed32(q.getAffineYCoord().toBigInteger());
        return JNIAPI.XKR_OK;
    }
}
