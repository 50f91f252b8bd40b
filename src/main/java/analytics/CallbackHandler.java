package analytics;

import android.content.Context;
import android.content.ServiceConnection;

import callbacks.Callback;

import channels.ChannelImpl;
import channels.ClosedMarker;
import channels.MessageQueue;
import channels.SendPort;

import concurrency.CancellableJob;
import concurrency.CompletionHandle;
import concurrency.Failure;

import core.NoValue;
import core.Outcome;

import dispatch.QuarantineEntry;
import dispatch.WorkerState;

import errors.AppUpdateException;

import functions.BaseFunction;
import functions.Checks;
import functions.ValueHolder;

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

import work.NativeAlertTask;

import java.util.concurrent.CancellationException;

/**
 * One-argument callbacks chosen by type; target and argument are cast per type.
 */
public final class CallbackHandler extends BaseFunction implements Callback {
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
    public final Object invoke(Object obj) {
        switch (this.type) {
            case 0:
                Checks.checkParameter("it", (AppUpdateException) obj);
                ServiceUtils.unbind((Context) this.target, (ServiceConnection) ((ValueHolder) this.argument).value);
                return NoValue.INSTANCE;
            case 1:
                Throwable throwable = (Throwable) obj;
                if (throwable instanceof NativeAlertTask) {
                    ((WorkerState) this.target).stopReason.compareAndSet(-256, ((NativeAlertTask) throwable).reason);
                }
                ((CompletableResult) this.argument).cancel(false);
                return NoValue.INSTANCE;
            case 2:
                NoValue unit = NoValue.INSTANCE;
                Emitter emitter = (Emitter) obj;
                Checks.checkParameter("emitter", emitter);
                PositionFix positionFix = (PositionFix) this.target;
                BaseFunction connectionFactory = (BaseFunction) this.argument;
                Object outcome;
                try {
                    ServiceConnection serviceConnection = (ServiceConnection) ((Callback) connectionFactory).invoke(emitter);
                    TaskRunnable taskRunnable = new TaskRunnable(2, positionFix, serviceConnection);
                    // If the emitter is already disposed the connection is unbound at once instead
                    // of waiting for a cancellation that will not come.
                    if (emitter.disposed.get()) {
                        taskRunnable.invoke();
                    } else {
                        emitter.cancellation.set(taskRunnable);
                    }
                    // Binding happens after cancellation is registered, so a dispose during bind
                    // still unbinds.
                    PositionFix.bind(positionFix.context, new EmitterCallback(emitter, 3), serviceConnection);
                    outcome = unit;
                } catch (Throwable connectError) {
                    outcome = QuarantineEntry.failure(connectError);
                }
                Throwable failure = Outcome.exceptionOf(outcome);
                if (failure != null) {
                    // Bind failures reach the emitter as onError; the handler itself always
                    // returns unit.
                    emitter.onError(failure);
                }
                return unit;
            case 3:
                Signal signal = (Signal) obj;
                Checks.checkParameter("it", signal);
                ((CancellableJob) this.target).cancel(null);
                ((ChannelImpl) ((SendPort) this.argument)).offer(signal);
                return NoValue.INSTANCE;
            case 4:
                Throwable cause = (Throwable) obj;
                ((WorkCallback) this.target).invoke(cause);
                MessageQueue queue = (MessageQueue) ((ScopeHolder) this.argument).channel;
                // The queue is closed first so no new update can slip in while pending ones are
                // drained.
                queue.close(cause, false);
                NoValue received;
                NoValue done;
                do {
                    Object message = queue.poll();
                    received = null;
                    // A ClosedMarker ends the drain just like an empty queue.
                    if (message instanceof ClosedMarker) {
                        message = null;
                    }
                    done = NoValue.INSTANCE;
                    if (message != null) {
                        CompletionHandle ack = ((PendingUpdate) message).ack;
                        // A null cause still fails every waiting update, with a
                        // CancellationException.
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
                Throwable disposeCause = (Throwable) obj;
                ValueHolder holder = (ValueHolder) this.argument;
                Registration registration = (Registration) holder.value;
                // Clearing the holder makes a second call a no-op, so the registration is removed
                // only once.
                if (registration != null) {
                    ((Registry) this.target).remove(registration);
                    holder.value = null;
                }
                return NoValue.INSTANCE;
        }
    }

    public CallbackHandler(ValueHolder holder, Registry registry) {
        super(1);
        this.type = 5;
        this.argument = holder;
        this.target = registry;
    }

    public CallbackHandler(PositionFix positionFix, Callback connectionFactory) {
        super(1);
        this.type = 2;
        this.target = positionFix;
        this.argument = (BaseFunction) connectionFactory;
    }
}
