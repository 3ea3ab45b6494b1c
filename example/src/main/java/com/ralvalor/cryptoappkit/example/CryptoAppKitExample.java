/*
 * Turns each `key=value` argument into a setting on the shared CryptoAppKitProperties singleton,
 * then initializes the keys and runs every CryptOperatorUseCase operation on the given text and
 * file, printing each result through `show`. The properties are filled before KeyManageUseCase and
 * CryptOperatorUseCase are created, because key setup and every operation read their settings from
 * that singleton. The file runs write `.sm4`, `.sm4.out`, `.dsm4` and `.dsm4.out` beside the
 * input. Each round trip is judged by comparing the bytes of the output with the input.
 */
package com.ralvalor.cryptoappkit.example;

import com.ralvalor.cryptoappkit.domain.bean.CryptoAppKitProperties;
import com.ralvalor.cryptoappkit.usecase.crypt.CryptOperatorUseCase;
import com.ralvalor.cryptoappkit.usecase.keymanage.KeyManageUseCase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * 示例：由参数（key=value）设置CryptoAppKitProperties，初始化密钥，再对给定的字符串和文件调用各项密码运算并打印结果。
 * <p>
 * 参数：hsmType useSvs signP12 signPwd encP12 encPwd keyPath text file，可选 cert（certVerity与证书详情）、
 * hsmConf hsmPwd（hsmType=2）、svsConf svsApp svsKeyIndex svsKeyPwd（useSvs=true）、usbPin（hsmType=1）
 */
public class CryptoAppKitExample {

    public static void main(String[] args) throws Exception {
        Map<String, String> arg = new HashMap<>();
        for (String item : args) {
            // The limit of 2 splits only at the first '=', so `text=a=b` stores `a=b` under
            // `text`, and a bare `flag` gives a one-element array.
            String[] kv = item.split("=", 2);
            // An argument with no '=' maps to the empty string rather than null.
            arg.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        CryptoAppKitProperties properties = CryptoAppKitProperties.getInstance();
        // Without `hsmType` the type is 3; a non-numeric value makes parseInt throw
        // NumberFormatException before anything else is set.
        properties.setHsmType(Integer.parseInt(arg.getOrDefault("hsmType", "3")));
        // `Boolean.parseBoolean(null)` is false, so leaving out `useSvs` turns it off, and only a
        // case-insensitive `true` turns it on.
        properties.setUseSvs(Boolean.parseBoolean(arg.get("useSvs")));
        CryptoAppKitProperties.Soft soft = properties.getSoft();
        // Unlike the getOrDefault lines, these plain gets store null when the argument is absent
        // and overwrite any earlier value.
        soft.setSignKeyStoreFile(arg.get("signP12"));
        soft.setSignKeyPasswd(arg.get("signPwd"));
        soft.setEncKeyStoreFile(arg.get("encP12"));
        soft.setEncKeyPasswd(arg.get("encPwd"));
        // Passing the current value as the default leaves the existing setting in place when the
        // argument is missing.
        soft.setKeyPath(arg.getOrDefault("keyPath", soft.getKeyPath()));
        properties.getHsm().setYunHsmSdkConfPath(arg.getOrDefault("hsmConf", properties.getHsm().getYunHsmSdkConfPath()));
        properties.getHsm().setPrivateFileAccessPwd(arg.getOrDefault("hsmPwd", properties.getHsm().getPrivateFileAccessPwd()));
        properties.getSvs().setSvsSdkConfPath(arg.getOrDefault("svsConf", properties.getSvs().getSvsSdkConfPath()));
        properties.getSvs().setAppName(arg.get("svsApp"));
        // Without `svsKeyIndex` the index is 0; a non-numeric value throws NumberFormatException.
        properties.getSvs().setSignKeyIndex(Integer.parseInt(arg.getOrDefault("svsKeyIndex", "0")));
        properties.getSvs().setSignKeyValue(arg.get("svsKeyPwd"));
        properties.getUsbKey().setUsbPin(arg.getOrDefault("usbPin", properties.getUsbKey().getUsbPin()));

        KeyManageUseCase keyManageUseCase = new KeyManageUseCase();
        // The repository receives the KeyInfo list that key setup hands over for backup, and each
        // entry is printed with its device id and type.
        keyManageUseCase.setKeyInfoRepository(keyInfoList -> keyInfoList.forEach(keyInfo ->
                show("backupKey", keyInfo.getDeviceId() + " hsmType=" + keyInfo.getHsmType())));
        // initKey runs before any operation below, so the keys they use are in place first.
        show("initKey", keyManageUseCase.initKey());
        show("getKeyInitResult", keyManageUseCase.getKeyInitResult());

        CryptOperatorUseCase useCase = new CryptOperatorUseCase();
        String text = arg.get("text");
        String file = arg.get("file");

        // The signature string from sm2Sign is passed straight back with the same text, so this
        // verification should print true.
        String sign = useCase.sm2Sign(text);
        show("sm2Sign(text)", sign);
        show("sm2SignVerity(text)", useCase.sm2SignVerity(text, sign));
        // The file is read through its path; the raw signature bytes are Base64-encoded only for
        // printing.
        byte[] fileSign = useCase.sm2SignByFilePath(file);
        show("sm2SignByFilePath", Base64.getEncoder().encodeToString(fileSign));
        // This overload takes the path and the signature bytes and verifies the file's content,
        // not the path string.
        show("sm2SignVerity(file)", useCase.sm2SignVerity(file, fileSign));

        String cipher = useCase.sm4Encrypt(text);
        show("sm4Encrypt(text)", cipher);
        show("sm4Decrypt(text)", useCase.sm4Decrypt(cipher));
        String dynamicCipher = useCase.dynamicIvSm4Encrypt(text);
        show("dynamicIvSm4Encrypt(text)", dynamicCipher);
        show("dynamicIvSm4Decrypt(text)", useCase.dynamicIvSm4Decrypt(dynamicCipher));
        useCase.sm4Encrypt(file, file + ".sm4");
        useCase.sm4Decrypt(file + ".sm4", file + ".sm4.out");
        show("sm4 file round trip", sameContent(file, file + ".sm4.out"));
        useCase.dynamicIvSm4Encrypt(file, file + ".dsm4");
        useCase.dynamicIvSm4Decrypt(file + ".dsm4", file + ".dsm4.out");
        show("dynamic IV sm4 file round trip", sameContent(file, file + ".dsm4.out"));

        show("hmacSM3(text)", useCase.hmacSM3(text));
        show("hmacSM3ByFilePath", Base64.getEncoder().encodeToString(useCase.hmacSM3ByFilePath(file)));
        show("sm3(text)", useCase.sm3(text));
        show("sm3ByFilePath", Base64.getEncoder().encodeToString(useCase.sm3ByFilePath(file)));

        // The certificate is optional; its file is read whole as UTF-8 text and passed on as a
        // string.
        if (arg.containsKey("cert")) {
            String cert = new String(Files.readAllBytes(Paths.get(arg.get("cert"))), StandardCharsets.UTF_8);
            show("getCertDetailInfo", useCase.getCertDetailInfo(cert).getSubjectName());
            show("certVerity", useCase.certVerity(cert));
        }
    }

    /**
     * Both files are read fully into memory, so each must fit in the heap; Arrays.equals is true
     * only for equal length and bytes.
     */
    private static boolean sameContent(String a, String b) throws Exception {
        return Arrays.equals(Files.readAllBytes(Paths.get(a)), Files.readAllBytes(Paths.get(b)));
    }

    /**
     * String concatenation prints a null value as `null` instead of throwing.
     */
    private static void show(String name, Object value) {
        System.out.println(name + ": " + value);
    }
}
