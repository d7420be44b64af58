// Stand-in for an outside messaging type that CDadosCarregados only declares.
package com.google.firebase.messaging;

public class c_2 {
}
