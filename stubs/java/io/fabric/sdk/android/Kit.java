// Stand-in for Fabric's kit base class (the Fabric SDK is not served here).
package io.fabric.sdk.android;

public abstract class Kit {
}
