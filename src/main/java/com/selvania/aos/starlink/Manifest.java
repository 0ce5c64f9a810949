/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.selvania.aos.starlink;

public final class Manifest {

    public final static class permission {
        /**
         * Referencing classes inline this value when compiled.
         */
        public final static String C2D_MESSAGE = "com.selvania.aos.starlink.permission.C2D_MESSAGE";
    }
}
