/*
 * Resolves a provider code string to a fixed base URL.
 */
package com.zalnodor.balance.core.provider2;

import com.zalnodor.balance.core.web.SoloContractProvider;

public class ProviderBase {

    // base url of the provider with the given code, or null
    public static String getBaseUrl(String code){
        // A non-numeric code throws NumberFormatException, which is swallowed, so it falls through
        // to null just like an unlisted number such as 1019.
        try {
            int value = Integer.parseInt(code);
            switch (value){
                case 11:
                    return SoloContractProvider.getSiteUrl();
                case 14:
                    return "http://vpn.bn.by";
                case 1010:
                    return "http://shgsm.ru";
            }
        }catch (NumberFormatException ignored){
        }
        return null;
    }

}
