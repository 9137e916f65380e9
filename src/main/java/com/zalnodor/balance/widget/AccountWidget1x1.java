/*
 * The 1x1 widget provider; all behaviour comes from AccountWidget.
 */
package com.zalnodor.balance.widget;

public class AccountWidget1x1 extends AccountWidget {
}
