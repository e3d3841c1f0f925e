/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.king.hero.rpg.tactics;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.king.hero.rpg.tactics.permission.C2D_MESSAGE";
    }
}
