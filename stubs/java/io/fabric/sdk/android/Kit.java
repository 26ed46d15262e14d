// Stand-in for Fabric's Kit, for this project's build; it does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
