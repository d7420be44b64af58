// Stand-in for an outside printer driver type that CDadosCarregados only declares.
package com.StarMicronics.jasura;

public class b_2 {
}
