/*
 * Starts one loopback answering server per JVM, publishing its URL in the dxst.host system
 * property, and clears the static Shizuku grant between tests.
 */
package com.example.application;

import dxst.DxstServer;

/** 测试与 StartApp 共用：整个 JVM 只起一个答题服务替身并让 DxstClient 指向它；重置 Shizuku 替身。 */
final class StandIn {
    static final String TOKEN = "tk-7f3a9c";

    private StandIn() {}

    static synchronized void start() throws Exception {
        // The property doubles as the already-started flag.
        if (System.getProperty("dxst.host") != null) return;
        System.setProperty("dxst.host", "http://127.0.0.1:" + DxstServer.start(0, TOKEN));
    }

    /** Shizuku 替身的授权状态在整个 JVM 里保留，每个测试从未授权开始。 */
    static void revokeShizuku() throws Exception {
        java.lang.reflect.Field granted = rikka.shizuku.Shizuku.class.getDeclaredField("granted");
        granted.setAccessible(true);
        granted.setBoolean(null, false);
    }
}
