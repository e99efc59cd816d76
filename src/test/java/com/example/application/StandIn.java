package com.example.application;

import dxst.DxstServer;

/** 测试与 StartApp 共用：整个 JVM 只起一个答题服务替身，并让 DxstClient 指向它。 */
final class StandIn {
    static final String TOKEN = "tk-7f3a9c";

    private StandIn() {}

    static synchronized void start() throws Exception {
        if (System.getProperty("dxst.host") != null) return;
        System.setProperty("dxst.host", "http://127.0.0.1:" + DxstServer.start(0, TOKEN));
    }
}
