package com.zalnodor.balance.core.net;

import java.net.CookieManager;

/**
 * In-memory cookie store of one provider session; okhttp reaches it through JavaNetCookieJar.
 */
public class CookieJar extends CookieManager {
}
