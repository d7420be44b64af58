// Stand-in for an outside session cache type; d() releases it.
package com.d.a;

public class e {
    public void d() {
    }
}
