// Stand-in for NeoForge's FMLEnvironment: which side the game runs as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Writable here; in NeoForge the side is fixed at launch.
     */
    public static Dist dist = Dist.CLIENT;

    public static Dist getDist() { return dist; }
}
