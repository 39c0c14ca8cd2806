// Stand-in for the request queue of the obfuscated HTTP library (com.a.a.m): WebCache makes one and
// adds no request to it, so it holds nothing.
package com.a.a;

public class m {
}
