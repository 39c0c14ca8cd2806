// Stand-in for the app-update service's check listener (com.baidu.autoupdatesdk.f).
package com.baidu.autoupdatesdk;

public interface f {

    /** A newer version of the app is there. */
    void a();

    /** The check is over. */
    void b();
}
