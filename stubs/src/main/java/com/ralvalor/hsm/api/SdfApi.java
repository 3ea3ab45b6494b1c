/*
 * Stand-in for the HSM's SDF SDK (a hardware security module), not the real device: only the calls
 * that HsmUtil, YunhsmSdfSDKUtils and HsmConnection make, doing the work with BouncyCastle.
 * initialize reads a properties file of its own:
 *   state.dir        folder holding the key pairs (keys.properties) and the device's files
 *   access.password  the private key access password
 * SM2 key pairs by index are made on first use and kept in state.dir, so a later run sees the
 * same keys and files. A private key is used only in a session that got the access right to its
 * index; closing the device ends its sessions.
 */
package com.ralvalor.hsm.api;

import com.ralvalor.hsm.api.alg.AlgId;
import com.ralvalor.hsm.api.bean.DeviceInfo;
import com.ralvalor.hsm.api.bean.EccCipher;
import com.ralvalor.hsm.api.bean.EccPublicKey;
import com.ralvalor.hsm.api.bean.EccSignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import standin.Sm2;

public class SdfApi {

    private static final int SDR_OK = 0;
    private static final int SDR_UNKNOWERR = 0x1000001;
    private static final int SDR_OPENDEVICE = 0x1000002;
    private static final int SDR_OPENSESSION = 0x1000003;
    private static final int SDR_PARDENY = 0x1000004;
    private static final int SDR_KEYNOTEXIST = 0x1000005;
    private static final int SDR_ALGNOTSUPPORT = 0x1000009;
    private static final int SDR_VERIFYERR = 0x100000E;
    private static final int SDR_FILENOEXIST = 0x1000012;
    private static final int SDR_FILEEXISTS = 0x100001A;

    private static final AtomicLong HANDLES = new AtomicLong(0x5D0000);
    private static final Map<Long, Device> DEVICES = new ConcurrentHashMap<>();
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

    private static class Device {
        File folder;
        String password;
    }

    private static class Session {
        Device device;
        SM3Digest digest;
        HMac hmac;
        Map<Long, byte[]> keys = new HashMap<>();
        Set<Integer> rights = new HashSet<>();
    }

    public int openDevice(long[] dev) {
        dev[0] = HANDLES.incrementAndGet();
        DEVICES.put(dev[0], new Device());
        return SDR_OK;
    }

    public int openDeviceWithPath(String path, long[] dev) {
        openDevice(dev);
        return initialize(dev[0], path.getBytes(StandardCharsets.UTF_8));
    }

    public int initialize(long dev, byte[] configPath) {
        Device device = DEVICES.get(dev);
        File config = new File(new String(configPath, StandardCharsets.UTF_8));
        if (device == null || !config.isFile()) {
            return SDR_OPENDEVICE;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(config)) {
            properties.load(in);
        } catch (IOException e) {
            return SDR_OPENDEVICE;
        }
        device.folder = new File(properties.getProperty("state.dir", config.getParent() + "/hsm-state"));
        device.password = properties.getProperty("access.password", "");
        return new File(device.folder, "files").isDirectory() || new File(device.folder, "files").mkdirs()
                ? SDR_OK : SDR_OPENDEVICE;
    }

    public int openSession(long dev, long[] ses) {
        Device device = DEVICES.get(dev);
        if (device == null || device.folder == null) {
            return SDR_OPENSESSION;
        }
        Session session = new Session();
        session.device = device;
        ses[0] = HANDLES.incrementAndGet();
        SESSIONS.put(ses[0], session);
        return SDR_OK;
    }

    public int closeSession(long ses) {
        return SESSIONS.remove(ses) == null ? SDR_OPENSESSION : SDR_OK;
    }

    /** Closes the device and, with it, the sessions opened on it. */
    public int closeDevice(long dev) {
        Device device = DEVICES.remove(dev);
        SESSIONS.values().removeIf(session -> session.device == device);
        return device == null ? SDR_OPENDEVICE : SDR_OK;
    }

    public int getDeviceInfo(long ses, DeviceInfo deviceInfo) {
        Session session = SESSIONS.get(ses);
        if (session == null) {
            return SDR_OPENSESSION;
        }
        // In this stub the name is a fixed string and the serial is the state folder's path,
        // whereas a real device reports its own name and serial number.
        deviceInfo.setDeviceName("SDF stand-in");
        deviceInfo.setDeviceSerial(session.device.folder.getAbsolutePath());
        return SDR_OK;
    }

    public int getPrivateKeyAccessRight(long ses, int index, byte[] password, int length) {
        Session session = SESSIONS.get(ses);
        if (session == null) {
            return SDR_OPENSESSION;
        }
        String given = new String(password, 0, length, StandardCharsets.UTF_8);
        if (!session.device.password.equals(given)) {
            return SDR_PARDENY;
        }
        session.rights.add(index);
        return SDR_OK;
    }

    public int generateRandom(long ses, int length, byte[] out) {
        if (!SESSIONS.containsKey(ses)) {
            return SDR_OPENSESSION;
        }
        // This stub takes the bytes from a software generator, whereas an HSM draws them from its
        // own random source.
        System.arraycopy(Sm2.random(length), 0, out, 0, length);
        return SDR_OK;
    }

    // ---------------------------------------------------------------- files

    public int createFile(long ses, byte[] name, int nameLength, int size) {
        File file = file(ses, name, nameLength);
        if (file == null) {
            return SDR_OPENSESSION;
        }
        if (file.exists()) {
            return SDR_FILEEXISTS;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
            return SDR_OK;
        } catch (IOException e) {
            return SDR_UNKNOWERR;
        }
    }

    public int writeFile(long ses, byte[] name, int nameLength, int offset, int length, byte[] content) {
        File file = file(ses, name, nameLength);
        if (file == null) {
            return SDR_OPENSESSION;
        }
        if (!file.exists()) {
            return SDR_FILENOEXIST;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(offset);
            raf.write(content, 0, length);
            return SDR_OK;
        } catch (IOException e) {
            return SDR_UNKNOWERR;
        }
    }

    public int readFile(long ses, byte[] name, int nameLength, int offset, int[] length, byte[] out) {
        File file = file(ses, name, nameLength);
        if (file == null) {
            return SDR_OPENSESSION;
        }
        if (!file.exists()) {
            return SDR_FILENOEXIST;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            length[0] = Math.max(0, raf.read(out, 0, (int) Math.min(length[0], raf.length() - offset)));
            return SDR_OK;
        } catch (IOException e) {
            return SDR_UNKNOWERR;
        }
    }

    private File file(long ses, byte[] name, int nameLength) {
        Session session = SESSIONS.get(ses);
        // In this stub, device files are ordinary host files under files/, named by the hex form
        // of the file name, whereas an HSM keeps its files in its own storage.
        return session == null ? null
                : new File(session.device.folder, "files/" + Hex.toHexString(name, 0, nameLength));
    }

    // ---------------------------------------------------------------- symmetric keys, SM4, hashes

    public int importKey(long ses, byte[] key, int length, long[] handle) {
        Session session = SESSIONS.get(ses);
        if (session == null) {
            return SDR_OPENSESSION;
        }
        handle[0] = HANDLES.incrementAndGet();
        session.keys.put(handle[0], Arrays.copyOf(key, length));
        return SDR_OK;
    }

    public int destroyKey(long ses, long handle) {
        Session session = SESSIONS.get(ses);
        return session == null || session.keys.remove(handle) == null ? SDR_KEYNOTEXIST : SDR_OK;
    }

    public int encrypt(long ses, long handle, int alg, byte[] iv, byte[] in, int length, byte[] out, int[] outLength) {
        return sm4Cbc(true, ses, handle, alg, iv, in, length, out, outLength);
    }

    public int decrypt(long ses, long handle, int alg, byte[] iv, byte[] in, int length, byte[] out, int[] outLength) {
        return sm4Cbc(false, ses, handle, alg, iv, in, length, out, outLength);
    }

    /**
     * SM4-CBC without padding. As an SDF device does, the IV array is overwritten with the last
     * ciphertext block, so consecutive calls make one CBC stream.
     */
    private int sm4Cbc(boolean forEncryption, long ses, long handle, int alg, byte[] iv, byte[] in, int length,
                       byte[] out, int[] outLength) {
        Session session = SESSIONS.get(ses);
        byte[] key = session == null ? null : session.keys.get(handle);
        if (key == null) {
            return SDR_KEYNOTEXIST;
        }
        if (alg != AlgId.SGD_SM4_CBC || length % 16 != 0 || iv.length != 16) {
            return SDR_ALGNOTSUPPORT;
        }
        BufferedBlockCipher cipher = new BufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] nextIv = length == 0 ? iv.clone() : Arrays.copyOfRange(in, length - 16, length);
        outLength[0] = cipher.processBytes(in, 0, length, out, 0);
        if (forEncryption && length > 0) {
            nextIv = Arrays.copyOfRange(out, length - 16, length);
        }
        System.arraycopy(nextIv, 0, iv, 0, 16);
        return SDR_OK;
    }

    public int hashInit(long ses, int alg, EccPublicKey publicKey, byte[] id, int idLength) {
        Session session = SESSIONS.get(ses);
        if (session == null) {
            return SDR_OPENSESSION;
        }
        if (alg != AlgId.SGD_SM3) {
            return SDR_ALGNOTSUPPORT;
        }
        session.digest = publicKey == null ? new SM3Digest()
                : Sm2.digestWithZ(point(publicKey), Arrays.copyOf(id, idLength));
        return SDR_OK;
    }

    public int hashUpdate(long ses, byte[] data, int length) {
        Session session = SESSIONS.get(ses);
        if (session == null || session.digest == null) {
            return SDR_OPENSESSION;
        }
        session.digest.update(data, 0, length);
        return SDR_OK;
    }

    public int hashFinal(long ses, byte[] hash, int[] length) {
        Session session = SESSIONS.get(ses);
        if (session == null || session.digest == null) {
            return SDR_OPENSESSION;
        }
        length[0] = session.digest.doFinal(hash, 0);
        session.digest = null;
        return SDR_OK;
    }

    public int hmacInit(long ses, long handle, int alg) {
        Session session = SESSIONS.get(ses);
        byte[] key = session == null ? null : session.keys.get(handle);
        if (key == null) {
            return SDR_KEYNOTEXIST;
        }
        if (alg != AlgId.SGD_SM3) {
            return SDR_ALGNOTSUPPORT;
        }
        session.hmac = new HMac(new SM3Digest());
        session.hmac.init(new KeyParameter(key));
        return SDR_OK;
    }

    public int hmacUpdate(long ses, byte[] data, int length) {
        Session session = SESSIONS.get(ses);
        if (session == null || session.hmac == null) {
            return SDR_OPENSESSION;
        }
        session.hmac.update(data, 0, length);
        return SDR_OK;
    }

    public int hmacFinal(long ses, byte[] mac, int[] length) {
        Session session = SESSIONS.get(ses);
        if (session == null || session.hmac == null) {
            return SDR_OPENSESSION;
        }
        length[0] = session.hmac.doFinal(mac, 0);
        session.hmac = null;
        return SDR_OK;
    }

    // ---------------------------------------------------------------- SM2

    public int exportSignPublicKeyEcc(long ses, int index, EccPublicKey publicKey) {
        return exportPublicKey(ses, "sign." + index, publicKey);
    }

    public int exportEncPublicKeyEcc(long ses, int index, EccPublicKey publicKey) {
        return exportPublicKey(ses, "enc." + index, publicKey);
    }

    private int exportPublicKey(long ses, String keyName, EccPublicKey publicKey) {
        BigInteger d = privateKey(ses, keyName);
        if (d == null) {
            return SDR_OPENSESSION;
        }
        ECPoint q = Sm2.publicPoint(d);
        publicKey.setBits(256);
        System.arraycopy(Sm2.fixed32(q.getAffineXCoord().toBigInteger()), 0, publicKey.getX(), 32, 32);
        System.arraycopy(Sm2.fixed32(q.getAffineYCoord().toBigInteger()), 0, publicKey.getY(), 32, 32);
        return SDR_OK;
    }

    public int externalEncryptEcc(long ses, int alg, EccPublicKey publicKey, byte[] data, int length, EccCipher eccCipher) {
        if (!SESSIONS.containsKey(ses)) {
            return SDR_OPENSESSION;
        }
        try {
            byte[] cipher = Sm2.encrypt(point(publicKey), Arrays.copyOf(data, length));
            System.arraycopy(cipher, 1, eccCipher.getX(), 32, 32);
            System.arraycopy(cipher, 33, eccCipher.getY(), 32, 32);
            eccCipher.setM(Arrays.copyOfRange(cipher, 65, 97));
            eccCipher.setC(Arrays.copyOfRange(cipher, 97, cipher.length));
            eccCipher.setL(cipher.length - 97);
            return SDR_OK;
        } catch (Exception e) {
            return SDR_UNKNOWERR;
        }
    }

    public int internalDecryptEcc(long ses, int index, int alg, EccCipher eccCipher, byte[] out, int[] length) {
        if (!hasAccessRight(ses, index)) {
            return SDR_PARDENY;
        }
        BigInteger d = privateKey(ses, "enc." + index);
        if (d == null) {
            return SDR_OPENSESSION;
        }
        byte[] cipher = new byte[97 + eccCipher.getL()];
        cipher[0] = 0x04;
        System.arraycopy(eccCipher.getX(), 32, cipher, 1, 32);
        System.arraycopy(eccCipher.getY(), 32, cipher, 33, 32);
        System.arraycopy(eccCipher.getM(), 0, cipher, 65, 32);
        System.arraycopy(eccCipher.getC(), 0, cipher, 97, eccCipher.getL());
        try {
            byte[] plain = Sm2.decrypt(d, cipher);
            System.arraycopy(plain, 0, out, 0, plain.length);
            length[0] = plain.length;
            return SDR_OK;
        } catch (Exception e) {
            return SDR_UNKNOWERR;
        }
    }

    public int internalSignEcc(long ses, int index, byte[] hash, int length, EccSignature signature) {
        if (!hasAccessRight(ses, index)) {
            return SDR_PARDENY;
        }
        BigInteger d = privateKey(ses, "sign." + index);
        if (d == null) {
            return SDR_OPENSESSION;
        }
        BigInteger[] rs = Sm2.sign(d, Arrays.copyOf(hash, length));
        System.arraycopy(Sm2.fixed32(rs[0]), 0, signature.getR(), 32, 32);
        System.arraycopy(Sm2.fixed32(rs[1]), 0, signature.getS(), 32, 32);
        return SDR_OK;
    }

    public int internalVerifyEcc(long ses, int index, byte[] hash, int length, EccSignature signature) {
        BigInteger d = privateKey(ses, "sign." + index);
        if (d == null) {
            return SDR_OPENSESSION;
        }
        return verify(Sm2.publicPoint(d), hash, length, signature);
    }

    public int externalVerifyEcc(long ses, int alg, EccPublicKey publicKey, byte[] hash, int length, EccSignature signature) {
        if (!SESSIONS.containsKey(ses)) {
            return SDR_OPENSESSION;
        }
        return verify(point(publicKey), hash, length, signature);
    }

    private static int verify(ECPoint q, byte[] hash, int length, EccSignature signature) {
        boolean ok = Sm2.verify(q, Arrays.copyOf(hash, length), new BigInteger(1, signature.getR()),
                new BigInteger(1, signature.getS()));
        return ok ? SDR_OK : SDR_VERIFYERR;
    }

    /** Whether the session got the private key access right to index. */
    private static boolean hasAccessRight(long ses, int index) {
        Session session = SESSIONS.get(ses);
        return session != null && session.rights.contains(index);
    }

    private static BigInteger privateKey(long ses, String keyName) {
        Session session = SESSIONS.get(ses);
        return session == null ? null : Sm2.privateKey(session.device.folder, keyName);
    }

    private static ECPoint point(EccPublicKey publicKey) {
        return Sm2.point(Arrays.copyOfRange(publicKey.getX(), 32, 64), Arrays.copyOfRange(publicKey.getY(), 32, 64));
    }
}
