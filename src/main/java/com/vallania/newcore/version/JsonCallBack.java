package com.vallania.newcore.version;

public interface JsonCallBack {

    /**
     * 响应文本
     *
     * @param response
     */
    void response(String response);

    /**
     * 异常
     */
    void error();

}
