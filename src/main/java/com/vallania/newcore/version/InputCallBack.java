/*
 * Receives an open response stream with its content length, or a failure.
 */
package com.vallania.newcore.version;

import java.io.InputStream;

public interface InputCallBack {

    void succeed(InputStream inputStream, int contentLength);

    void failed();

}
