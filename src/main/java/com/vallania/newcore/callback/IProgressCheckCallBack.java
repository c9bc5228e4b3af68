/*
 * One-method callback; implementers handle the noVersion event.
 */
package com.vallania.newcore.callback;

public interface IProgressCheckCallBack {
    void noVersion();
}
