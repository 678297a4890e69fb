// Stand-in for Forge's ICapabilityProviderImpl: just what this mod calls.
package net.minecraftforge.common.capabilities;

public interface ICapabilityProviderImpl<B extends ICapabilityProviderImpl<B>> extends ICapabilityProvider {
    void invalidateCaps();

    void reviveCaps();
}
