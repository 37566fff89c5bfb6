/*
 * Brackets the static doTick of the target entity manager with begin and end calls to the server
 * profiler. The profiler can then time the whole core entity tick as one section.
 */
package com.quavovik.ivrenderfix.mixin;

import com.quavovik.ivrenderfix.server.IVServerProfiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "minecrafttransportsimulator.baseclasses.EntityManager", remap = false)
public abstract class EntityManagerServerProfilerMixin {
    @Inject(method = "doTick", at = @At("HEAD"))
    private static void ivrenderfix$beginMtsCoreEntityTick(CallbackInfo callbackInfo) {
        IVServerProfiler.beginMtsCoreTick();
    }

    /**
     * RETURN injections run only on normal returns, so the end call is missed if doTick throws.
     */
    @Inject(method = "doTick", at = @At("RETURN"))
    private static void ivrenderfix$endMtsCoreEntityTick(CallbackInfo callbackInfo) {
        IVServerProfiler.endMtsCoreTick();
    }
}
