// Stand-in for an outside file transfer type that CDadosCarregados only declares.
package org.apache.a.b.c;

public class b_2 {
}
