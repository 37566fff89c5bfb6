/*
 * Times each server tick of the target wrapper entity and lets the performance optimizer skip some
 * ticks entirely. The head handler of baseTick stores a start time, then either cancels the tick
 * and reports it as skipped at zero cost, or lets it run. The return handler then reports the
 * elapsed nanoseconds. Damage wakes the wrapper, and removal from the world makes the optimizer
 * forget it.
 */
package com.quavovik.ivrenderfix.mixin;

import com.quavovik.ivrenderfix.server.IVServerPerformanceOptimizer;
import com.quavovik.ivrenderfix.server.IVServerProfiler;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mcinterface261.BuilderEntityExisting", remap = false)
public abstract class BuilderEntityExistingServerMixin {
    /**
     * Holds the start time of the tick in progress, one per thread, which lets the head and return
     * handlers pair up without an instance field; null means no tick is being timed.
     */
    private static final ThreadLocal<Long> IVRENDERFIX_BUILDER_TICK_START = new ThreadLocal<>();

    @Inject(method = "baseTick", at = @At("HEAD"), cancellable = true)
    private void ivrenderfix$profileAndMaybeSleepParkedVehicle(CallbackInfo callbackInfo) {
        Entity wrapper = (Entity) (Object) this;
        IVRENDERFIX_BUILDER_TICK_START.set(System.nanoTime());
        if (IVServerPerformanceOptimizer.shouldSkipBuilderExistingTick(wrapper)) {
            IVServerPerformanceOptimizer.noteBuilderTick(wrapper, 0L, true);
            IVServerProfiler.recordBuilderTick(wrapper, 0L, true);
            // Cleared before cancelling, so the return handler, if it is reached, finds null and
            // records nothing a second time.
            IVRENDERFIX_BUILDER_TICK_START.remove();
            callbackInfo.cancel();
        }
    }

    @Inject(method = "baseTick", at = @At("RETURN"))
    private void ivrenderfix$recordBuilderTickCost(CallbackInfo callbackInfo) {
        Long start = IVRENDERFIX_BUILDER_TICK_START.get();
        if (start != null) {
            // Example: a start of 1,000,000 and a reading of 1,250,000 give 250,000 ns, reported
            // as a tick that ran.
            long elapsed = System.nanoTime() - start;
            Entity wrapper = (Entity) (Object) this;
            IVServerPerformanceOptimizer.noteBuilderTick(wrapper, elapsed, false);
            IVServerProfiler.recordBuilderTick(wrapper, elapsed, false);
            IVRENDERFIX_BUILDER_TICK_START.remove();
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"))
    private void ivrenderfix$wakeOnDamage(DamageSource source, float amount, CallbackInfoReturnable<Boolean> callbackInfo) {
        IVServerPerformanceOptimizer.wakeWrapper((Entity) (Object) this, "vehicle received damage");
    }

    @Inject(method = "onRemovedFromWorld", at = @At("HEAD"))
    private void ivrenderfix$clearSleepStateOnRemoval(CallbackInfo callbackInfo) {
        IVServerPerformanceOptimizer.forgetWrapper((Entity) (Object) this, "vehicle wrapper removed from world");
    }
}
