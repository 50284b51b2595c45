/*
 * Declares a single no-argument, no-result callback, so a lambda can implement it.
 */
package com.ralvalor.poc.sdk.ui.conversion;

public interface POCWarningToneCompleteCallBack {
    void completeCallBack();
}
