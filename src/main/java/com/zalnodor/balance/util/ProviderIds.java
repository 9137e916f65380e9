/*
 * Builds two provider ids once, at class initialisation, by appending "01" and "02" to
 * providerPrefix; later changes to the prefix do not alter them.
 */
package com.zalnodor.balance.util;

public final class ProviderIds {

    public static String providerPrefix = "257";

    public static String mainProviderId = providerPrefix+"01";
    public static String secondaryProviderId = providerPrefix+"02";

    public static boolean isMainProvider(final String providerId) {
        return mainProviderId.equals(providerId);
    }

}
