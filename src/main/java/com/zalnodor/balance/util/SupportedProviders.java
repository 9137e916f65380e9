/*
 * Decides whether an account's provider type is one of a fixed set of ids listed in the static
 * initializer.
 */
package com.zalnodor.balance.util;

import com.zalnodor.balance.core.model.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Providers are matched against the account's provider type exactly, so the entries are case-sensitive.
 */
public final class SupportedProviders {

    /**
     * Filled once at class load and not changed afterwards.
     */
    private static final List<String> SUPPORTED_IDS = new ArrayList<>();

    static {
        SUPPORTED_IDS.add("208");
        SUPPORTED_IDS.add("5016");
        SUPPORTED_IDS.add("5006");
        SUPPORTED_IDS.add("201");
        SUPPORTED_IDS.add("203");
        SUPPORTED_IDS.add("5020");
        SUPPORTED_IDS.add("5019");
        SUPPORTED_IDS.add("206");
        SUPPORTED_IDS.add("5008");
        SUPPORTED_IDS.add("fnc_by_mtbank_new");
        SUPPORTED_IDS.add("204");
        SUPPORTED_IDS.add("205");
        SUPPORTED_IDS.add("fnc_by_bgpb");
        SUPPORTED_IDS.add("207");
        SUPPORTED_IDS.add("5007");
    }

    public static boolean isSupported(Account account) {
        // A linear search with String.equals over the list. A provider type missing from the list,
        // or null, gives false.
        return SUPPORTED_IDS.contains(account.getProviderType());
    }

}
