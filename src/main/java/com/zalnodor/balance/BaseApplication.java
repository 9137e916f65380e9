/*
 * Abstract, empty application base that only adds multidex support through MultiDexApplication.
 */
package com.zalnodor.balance;

import android.support.multidex.MultiDexApplication;

public abstract class BaseApplication extends MultiDexApplication {
}
