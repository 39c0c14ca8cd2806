// Stand-in for the request-queue factory of the obfuscated HTTP library (com.a.a.a.l).
package com.a.a.a;

import android.content.Context;

import com.a.a.m;

public class l {

    /** A new request queue. */
    public static m a(Context context) {
        return new m();
    }
}
