/*
 * Widens client-side culling for IV entities, but only while fixes are enabled and the culling fix
 * option is on. Builder entities get a larger culling box, and render forwarders are never culled
 * by distance.
 */
package com.quavovik.ivrenderfix.mixin;

import com.quavovik.ivrenderfix.client.IVRuntime;
import com.quavovik.ivrenderfix.config.IVRenderFixConfig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityCullingMixin {
    /**
     * The padding is added to every side, so a box spanning x 0 to 1 inflated by 2 spans -2 to 3,
     * five blocks wide.
     */
    @Inject(method = "getBoundingBoxForCulling", at = @At("RETURN"), cancellable = true)
    private void ivrenderfix$expandIvRenderCullingBox(CallbackInfoReturnable<AABB> callbackInfo) {
        Entity entity = (Entity) (Object) this;
        if (IVRenderFixConfig.fixesEnabled() && IVRenderFixConfig.cullingFix.get() && IVRuntime.isIvBuilderEntity(entity)) {
            callbackInfo.setReturnValue(callbackInfo.getReturnValue().inflate(IVRenderFixConfig.boundedPadding()));
        }
    }

    /**
     * Setting the return value at HEAD cancels the vanilla squared-distance check, so a forwarder
     * counts as in range at any distance.
     */
    @Inject(method = "shouldRenderAtSqrDistance", at = @At("HEAD"), cancellable = true)
    private void ivrenderfix$keepIvRenderForwarderDistanceVisible(double distance, CallbackInfoReturnable<Boolean> callbackInfo) {
        Entity entity = (Entity) (Object) this;
        if (IVRenderFixConfig.fixesEnabled() && IVRenderFixConfig.cullingFix.get() && IVRuntime.isIvRenderForwarder(entity)) {
            callbackInfo.setReturnValue(true);
        }
    }
}
