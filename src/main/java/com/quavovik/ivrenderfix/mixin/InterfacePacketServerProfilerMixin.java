/*
 * Counts outgoing wrapper packets by notifying the profiler each time the static toBytes starts
 * encoding one. No packet size or type is passed along.
 */
package com.quavovik.ivrenderfix.mixin;

import com.quavovik.ivrenderfix.server.IVServerProfiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "mcinterface261.InterfacePacket$WrapperPacket", remap = false)
public abstract class InterfacePacketServerProfilerMixin {
    @Inject(method = "toBytes", at = @At("HEAD"))
    private static void ivrenderfix$recordMtsPacketEncode(CallbackInfo callbackInfo) {
        IVServerProfiler.recordMtsPacket();
    }
}
