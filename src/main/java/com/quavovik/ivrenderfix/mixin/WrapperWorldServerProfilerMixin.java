/*
 * Mirrors the target world's own profiling sections into the server profiler. Each begin passes on
 * the section name and sub-profile flag, and each end closes the matching section.
 */
package com.quavovik.ivrenderfix.mixin;

import com.quavovik.ivrenderfix.server.IVServerProfiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mcinterface261.WrapperWorld", remap = false)
public abstract class WrapperWorldServerProfilerMixin {
    @Inject(method = "beginProfiling", at = @At("HEAD"))
    private void ivrenderfix$beginMtsSubsystem(String name, boolean subProfile, CallbackInfo callbackInfo) {
        IVServerProfiler.beginSubsystem(name, subProfile);
    }

    /**
     * Injected at HEAD, so the profiler closes its section before the target's own endProfiling
     * body runs.
     */
    @Inject(method = "endProfiling", at = @At("HEAD"))
    private void ivrenderfix$endMtsSubsystem(CallbackInfo callbackInfo) {
        IVServerProfiler.endSubsystem();
    }
}
