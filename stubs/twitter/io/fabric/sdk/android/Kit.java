// Stand-in for Fabric's Kit, written for this app: the type of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
