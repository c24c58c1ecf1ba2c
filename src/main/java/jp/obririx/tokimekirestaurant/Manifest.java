/*
 * Declares the package-specific GCM message permission string in the same nested layout as
 * Android's Manifest.permission class.
 */
package jp.obririx.tokimekirestaurant;

public final class Manifest {
    public static final class permission {

        /**
         * The permission that an application must have in order to register and
         * receive GCM messages.
         */
        public static final String C2D_MESSAGE = "jp.obririx.tokimekirestaurant.permission.C2D_MESSAGE";
    }
}
