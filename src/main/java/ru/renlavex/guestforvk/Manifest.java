/*
 * Exposes one permission name string as Manifest.permission.C2D_MESSAGE.
 */
package ru.renlavex.guestforvk;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.renlavex.guestforvk.permission.C2D_MESSAGE";
    }
}
