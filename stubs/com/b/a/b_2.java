// Stand-in for the listener of the local video cache (com.b.a.b_2).
package com.b.a;

import java.io.File;

public interface b_2 {

    /** Part of url is in file: percentsAvailable of it. */
    void a(File file, String url, int percentsAvailable);
}
