/*
 * The 2x1 widget provider; all behaviour comes from AccountWidget.
 */
package com.zalnodor.balance.widget;

public class AccountWidget2x1 extends AccountWidget {
}
