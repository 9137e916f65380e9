/*
 * Maps a numeric provider code string to a new AccountProvider subclass bound to the given
 * context; codes 11 and 14 are also known to ProviderBase.getBaseUrl, while 1019 has no base URL
 * there.
 */
package com.zalnodor.balance.core.provider2;

import android.content.Context;

import com.zalnodor.balance.core.mobile.ShgsmMobileProvider;
import com.zalnodor.balance.core.mobile.YargsmIssaProvider;
import com.zalnodor.balance.core.web.SoloContractProvider;
import com.zalnodor.balance.core.web.VpnBnProvider;

/**
 * create providers by code int values
 */
public final class ProviderFactory {

    /**
     * @param code - string parsed as int: 11, 14, 1010, 1019
     */
    public static AccountProvider create(Context context, String code) {
        // Returns null for an unparseable code or any other number, so callers must check the
        // result before use.
        try {
            int value = Integer.parseInt(code);
            switch (value){
                case 11:
                    return new SoloContractProvider(context);
                case 14:
                    return new VpnBnProvider(context);
                case 1010:
                    return new ShgsmMobileProvider(context);
                case 1019:
                    return new YargsmIssaProvider(context);
            }
        }catch (NumberFormatException ignored){
        }
        return null;
    }
}
