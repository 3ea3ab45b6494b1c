/*
 * Supplies a backup repository whose backupKey discards the key list, so nothing is stored.
 */
package com.ralvalor.cryptoappkit.usecase.keymanage;

import com.ralvalor.cryptoappkit.domain.bean.KeyInfo;

import java.util.List;

public class DefaultKeyInfoRepository implements KeyInfoRepository {



    @Override
    public void backupKey(List<KeyInfo> keyInfoList) {
         //do nothing
    }


}
