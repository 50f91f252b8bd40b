/*
 * Holds one of six single-argument callbacks, chosen by type, with its two captured objects in
 * target and argument. invoke casts them according to type. Some callbacks unbind services or
 * cancel pending work. Type 2 binds a service for an emitter and makes unbinding its cancellation.
 * Type 4 closes a message queue and fails each queued update. The last removes a registration from
 * a registry. Each case returns Unit.
 */
package analytics;

import android.content.Context;
import android.content.ServiceConnection;

import kotlin.jvm.functions.Function1;

import channels.ChannelImpl;
import channels.ClosedMarker;
import channels.MessageQueue;
import channels.SendPort;

import concurrency.CancellableJob;
import concurrency.CompletionHandle;
import concurrency.Failure;

import kotlin.ResultKt;
import kotlin.Unit;
import core.Outcome;

import dispatch.WorkerState;

import exceptions.AppUpdateException;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import futures.CompletableResult;

import handles.Registration;

import app.update.EmitterCallback;
import metrics.PositionFix;
import metrics.WorkCallback;

import reactive.Emitter;

import signals.Signal;

import store.PendingUpdate;

import util.Registry;
import util.ScopeHolder;
import util.ServiceUtils;

import work.WorkerStoppedException;

import androidx.work.WorkInfo;

import java.util.concurrent.CancellationException;

public final class CallbackHandler extends Lambda implements Function1 {
    /**
     * Its meaning depends on type. A target or argument of the wrong class for the type fails with
     * ClassCastException in invoke.
     */
    public final Object argument;
    public final Object target;
    public final int type;

    public CallbackHandler(int type, Object target, Object argument) {
        super(1);
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.type) {
            case 0:
                // The error is only checked for null. Any error leads to unbinding the connection
                // held in the reference at call time.
                Intrinsics.checkNotNullParameter((AppUpdateException) value, "it");
                ServiceUtils.unbind((Context) this.target, (ServiceConnection) ((Ref.ObjectRef) this.argument).element);
                return Unit.INSTANCE;
            case 1:
                Throwable throwable = (Throwable) value;
                // Only a WorkerStoppedException records its reason, and compareAndSet stores it
                // only while the value is still STOP_REASON_NOT_STOPPED, so the first reason wins.
                // Every throwable then cancels the result, passing false.
                if (throwable instanceof WorkerStoppedException) {
                    ((WorkerState) this.target).stopReason.compareAndSet(WorkInfo.STOP_REASON_NOT_STOPPED, ((WorkerStoppedException) throwable).reason);
                }
                ((CompletableResult) this.argument).cancel(false);
                return Unit.INSTANCE;
            case 2:
                Unit unit = Unit.INSTANCE;
                Emitter emitter = (Emitter) value;
                Intrinsics.checkNotNullParameter(emitter, "emitter");
                PositionFix positionFix = (PositionFix) this.target;
                Lambda connectionFactory = (Lambda) this.argument;
                Object outcome;
                try {
                    ServiceConnection serviceConnection = (ServiceConnection) ((Function1) connectionFactory).invoke(emitter);
                    // If the emitter is already disposed, this unbind runs at once, before
                    // binding. Otherwise it is stored as the emitter's cancellation and runs
                    // later.
                    TypedAction unbind = new TypedAction(2, positionFix, serviceConnection);
                    if (emitter.disposed.get()) {
                        unbind.invoke();
                    } else {
                        emitter.cancellation.set(unbind);
                    }
                    PositionFix.bind(positionFix.context, new EmitterCallback(emitter, 3), serviceConnection);
                    outcome = unit;
                } catch (Throwable connectError) {
                    // Any throwable from creating, registering or binding is captured as a failure
                    // outcome and delivered through emitter.onError instead of propagating.
                    outcome = ResultKt.createFailure(connectError);
                }
                Throwable failure = Outcome.exceptionOf(outcome);
                if (failure != null) {
                    emitter.onError(failure);
                }
                return unit;
            case 3:
                // Cancels the job with a null cause first, then offers the signal to the channel
                // and ignores the offer's result.
                Signal signal = (Signal) value;
                Intrinsics.checkNotNullParameter(signal, "it");
                ((CancellableJob) this.target).cancel(null);
                ((ChannelImpl) ((SendPort) this.argument)).offer(signal);
                return Unit.INSTANCE;
            case 4:
                Throwable cause = (Throwable) value;
                ((WorkCallback) this.target).invoke(cause);
                // Closing the queue with the cause and then draining it fails every update still
                // waiting. Each update fails with the cause, or with a CancellationException when
                // the cause is null.
                MessageQueue queue = (MessageQueue) ((ScopeHolder) this.argument).channel;
                queue.close(cause, false);
                Unit received;
                Unit done;
                // The loop repeats while poll yields an update. A null or a ClosedMarker ends it.
                do {
                    Object message = queue.poll();
                    received = null;
                    if (message instanceof ClosedMarker) {
                        message = null;
                    }
                    done = Unit.INSTANCE;
                    if (message != null) {
                        CompletionHandle ack = ((PendingUpdate) message).ack;
                        Throwable failureCause = cause == null
                                ? new CancellationException("DataStore scope was cancelled before updateData could complete")
                                : cause;
                        ack.getClass();
                        ack.completeWith(new Failure(failureCause, false));
                        received = done;
                    }
                } while (received != null);
                return done;
            default:
                Throwable disposeCause = (Throwable) value;
                // The registration is removed at most once: the holder is cleared after removal,
                // so a later call finds null and does nothing.
                Ref.ObjectRef holder = (Ref.ObjectRef) this.argument;
                Registration registration = (Registration) holder.element;
                if (registration != null) {
                    ((Registry) this.target).remove(registration);
                    holder.element = null;
                }
                return Unit.INSTANCE;
        }
    }

    /**
     * Builds the type 5 handler, which removes the registration in holder from registry when
     * invoked.
     */
    public CallbackHandler(Ref.ObjectRef holder, Registry registry) {
        super(1);
        this.type = 5;
        this.argument = holder;
        this.target = registry;
    }

    /**
     * Builds the type 2 handler. connectionFactory must also be a Lambda, because it is cast to
     * one here.
     */
    public CallbackHandler(PositionFix positionFix, Function1 connectionFactory) {
        super(1);
        this.type = 2;
        this.target = positionFix;
        this.argument = (Lambda) connectionFactory;
    }
}
