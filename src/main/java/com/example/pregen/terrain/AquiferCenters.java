/*
 * A runtime switch read once from the fastpregen.aquiferCenters system property, true by default.
 */
package com.example.pregen.terrain;

public final class AquiferCenters {
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.aquiferCenters", "true"));

    private AquiferCenters() { }
}
