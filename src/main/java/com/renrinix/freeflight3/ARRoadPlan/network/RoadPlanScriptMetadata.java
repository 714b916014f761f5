/*
 * A plain mutable record of one road plan script's metadata, with public fields read and written
 * directly.
 */
package com.renrinix.freeflight3.ARRoadPlan.network;

/**
 * What the app keeps of a script beside its instructions: the fields of the script's
 * "_metadata" file and of the device's script list, and the simulator view it was saved with.
 */
public class RoadPlanScriptMetadata {

    public String uuid;
    public String name;
    /**
     * Stored in a byte, so only versions up to 127 fit.
     */
    public byte version;
    public String product;
    /** Seconds since the epoch. */
    public long lastModified;
    /** Seconds since the epoch; a new script is first created when it is last modified. */
    public long firstCreated;
    /**
     * 1 leaves the simulator view unscaled; the offsets default to 0.
     */
    public float zoom = 1f;
    public float xOffset;
    public float yOffset;

    public RoadPlanScriptMetadata(String uuid, String name, byte version, String product, long lastModified) {
        this.uuid = uuid;
        this.name = name;
        this.version = version;
        this.product = product;
        this.lastModified = lastModified;
        // Starts equal to lastModified; a later edit changes only lastModified.
        this.firstCreated = lastModified;
    }

    @Override
    public String toString() {
        return name + " (" + uuid + ", modified " + lastModified + ")";
    }
}
