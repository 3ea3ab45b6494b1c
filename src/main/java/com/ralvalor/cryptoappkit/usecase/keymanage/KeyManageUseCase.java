/*
 * Initializes keys at most once per check and passes the returned key list to a replaceable backup
 * repository, which defaults to the no-op one. Whether keys exist is always asked of the key
 * service, so this class keeps no initialization state itself.
 */
package com.ralvalor.cryptoappkit.usecase.keymanage;

import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;
import com.ralvalor.cryptoappkit.domain.exception.CryptOperatorException;
import com.ralvalor.cryptoappkit.domain.model.KeyManageService;

import java.util.List;

public class KeyManageUseCase {

    KeyManageService keyManageService;
    KeyInfoRepository keyInfoRepository;


    public KeyManageUseCase() {
        keyManageService = new KeyManageService();
        keyInfoRepository = new DefaultKeyInfoRepository();
    }


    public boolean initKey() {
        try {
            // Keys that already exist return early, so initialization and backup are skipped.
            if (keyManageService.checkKeyInit()) {
                return true;
            }
            List<KeyInfo> backups = keyManageService.initKey();
            // To capture these keys, a custom repository must be set through setKeyInfoRepository
            // before initKey runs.
            keyInfoRepository.backupKey(backups);
            return true;
        } catch (Exception e) {
            // Failures from the key service or the repository are rethrown as
            // CryptOperatorException built from the message alone.
            throw new CryptOperatorException(e.getMessage());
        }
    }

    public boolean getKeyInitResult() {
        return keyManageService.checkKeyInit();
    }

    public void setKeyInfoRepository(KeyInfoRepository keyInfoRepository) {
        this.keyInfoRepository = keyInfoRepository;
    }


}
