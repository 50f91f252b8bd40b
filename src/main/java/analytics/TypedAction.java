/*
 * Holds one of twelve zero-argument actions, chosen by type, with its two captured objects in
 * target and argument, and runs it in invoke. The actions include unbinding services and building
 * metrics objects. Others drop tracker listeners, rerun WorkManager work in a transaction, open
 * shared preferences, derive a DataStore file path, or subscribe upstream. Type 7 stores a metrics
 * event in SQLite and trims the table. Once per recorder, it also starts a background task and
 * schedules a periodic job. Every throwable, checked ones included, is rethrown as is through
 * sneakyThrow.
 */
package analytics;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.PersistableBundle;

import androidx.work.impl.WorkDatabase;

import kotlin.jvm.functions.Function0;

import common.CommonUtils;

import controllers.TrackerController;
import controllers.TrackerListener;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import durations.DurationValues;
import durations.TimeUnitKind;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import helpers.Extension;

import internal.Dependencies;
import internal.EventProcessor;
import internal.MetricsRecorder;
import internal.RecorderLambda;
import internal.Repository;
import internal.SchedulerContext;
import internal.Wrapper;

import json.EventJson;

import metrics.DeferredAction;
import metrics.EventMapper;
import metrics.EventMapping;
import metrics.EventModel;
import metrics.PositionFix;
import metrics.UnitConversions;
import metrics.WorkCallback;

import model.MetricsEvent;
import model.MetricsStorageException;

import observers.CallbackObserver;

import reactive.CallableTask;
import reactive.ScheduledTask;
import reactive.Subscriber;

import runtime.RuntimeGuard;

import schedulers.BackgroundSchedulers;

import state.StateHolder;

import tasks.IndexedRunnable;

import trackers.StateTracker;

import util.DatabaseHolder;
import util.ServiceUtils;

import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import ru.rustore.sdk.metrics.internal.presentation.SendMetricsEventJobService;

public final class TypedAction extends Lambda implements Function0 {
    public final Object argument;
    public final Object target;
    public final int type;

    public TypedAction(int type, Object target, Object argument) {
        super(0);
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Builds the type 6 action. Here argument holds dependencies and target holds context, the
     * reverse of the parameter order.
     */
    public TypedAction(Dependencies dependencies, Context context) {
        super(0);
        this.type = 6;
        this.argument = dependencies;
        this.target = context;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.type) {
                case 0:
                    // The reference is read at call time, so the connection stored in it after
                    // this action was built is the one unbound.
                    ServiceUtils.unbind((Context) this.target, (ServiceConnection) ((Ref.ObjectRef) this.argument).element);
                    return Unit.INSTANCE;
                case 1:
                    EventMapper mapper = ((EventMapping) this.target).mapper;
                    EventModel model = (EventModel) this.argument;
                    // This getClass call, and the others like it below, act only as null checks: a
                    // null throws NullPointerException before any work.
                    mapper.getClass();
                    Intrinsics.checkNotNullParameter(model, "model");
                    // The event is built from the model's name and params alone, and the mapper
                    // takes no other part.
                    return new MetricsEvent(model.eventName, model.eventParams);
                case 2:
                    ServiceUtils.unbind(((PositionFix) this.target).context, (ServiceConnection) this.argument);
                    return Unit.INSTANCE;
                case 3:
                    StateTracker tracker = ((TrackerController) this.target).tracker;
                    TrackerListener listener = (TrackerListener) this.argument;
                    tracker.getClass();
                    // Removal and the emptiness check happen under the tracker lock. Tracking
                    // stops only when the last listener leaves, and removing an absent listener
                    // changes nothing.
                    synchronized (tracker.lock) {
                        if (tracker.listeners.remove(listener)) {
                            if (tracker.listeners.isEmpty()) {
                                tracker.stopTracking();
                            }
                        }
                    }
                    return Unit.INSTANCE;
                case 4:
                    WorkManagerImpl workManager = (WorkManagerImpl) this.target;
                    WorkDatabase workDatabase = workManager.getWorkDatabase();
                    Intrinsics.checkNotNullExpressionValue(workDatabase, "workManagerImpl.workDatabase");
                    // Runs the runnable inside one database transaction, which ends before the
                    // configured schedulers are asked to schedule pending work.
                    workDatabase.runInTransaction(new IndexedRunnable(15, workManager, (UUID) this.argument));
                    Schedulers.schedule(workManager.getConfiguration(), workManager.getWorkDatabase(), workManager.getSchedulers());
                    return Unit.INSTANCE;
                case 5:
                    return ((WorkCallback) this.target).invoke((WorkDatabase) this.argument);
                case 6:
                    Dependencies dependencies = (Dependencies) this.argument;
                    Wrapper wrapper = new Wrapper(dependencies.store, new Extension());
                    // Each invoke creates a new EventProcessor, with a repository fetched from the
                    // provider at that moment.
                    return new EventProcessor(wrapper, new SchedulerContext((Context) this.target), (Repository) dependencies.repositoryProvider.get(), dependencies.settings);
                case 7: {
                    MetricsRecorder recorder = (MetricsRecorder) this.target;
                    ((RuntimeGuard) recorder.guard).getClass();
                    Wrapper store = (Wrapper) recorder.store;
                    MetricsEvent event = (MetricsEvent) this.argument;
                    Intrinsics.checkNotNullParameter(event, "metricsEvent");
                    Wrapper storeInner = (Wrapper) store.inner;
                    storeInner.getClass();
                    // Each stored event gets a fresh random UUID. It fills the uuid column and
                    // appears in the error message if insertion fails.
                    String uuid = UUID.randomUUID().toString();
                    Intrinsics.checkNotNullExpressionValue(uuid, "randomUUID().toString()");
                    // The event is JSON-encoded and stored as UTF-8 bytes in the metrics_event
                    // column.
                    byte[] bytes = EventJson.encode(event).getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                    // The Lazy opens the database on its first getValue, and every later call
                    // returns the same instance.
                    Lazy database = (Lazy) ((DatabaseHolder) storeInner.inner).database;
                    ContentValues values = new ContentValues();
                    values.put("uuid", uuid);
                    values.put("metrics_event", bytes);
                    Object existingJob;
                    long insert;
                    // The insert and the trim share one non-exclusive transaction, so they commit
                    // together or not at all.
                    try {
                        ((SQLiteDatabase) database.getValue()).beginTransactionNonExclusive();
                        SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) database.getValue();
                        existingJob = null;
                        insert = sqLiteDatabase.insert("metrics_event_table", null, values);
                        // Keep only the newest 1000 stored events
                        ((SQLiteDatabase) database.getValue())
                                .execSQL("DELETE FROM metrics_event_table\nWHERE _id NOT IN (\n    SELECT _id FROM metrics_event_table\n    ORDER BY _id DESC LIMIT 1000\n)");
                        ((SQLiteDatabase) database.getValue()).setTransactionSuccessful();
                    } catch (Throwable error) {
                        // Any storage error is wrapped in MetricsStorageException. The finally
                        // ends the transaction before setTransactionSuccessful was reached, which
                        // rolls back both the insert and the trim.
                        try {
                            throw new MetricsStorageException(error);
                        } finally {
                            ((SQLiteDatabase) database.getValue()).endTransaction();
                        }
                    }
                    ((SQLiteDatabase) database.getValue()).endTransaction();
                    // SQLiteDatabase.insert returns -1 instead of throwing, so that case is raised
                    // here after the transaction has already ended.
                    if (insert == -1L) {
                        String message = "Saving error " + CommonUtils.format(uuid);
                        Intrinsics.checkNotNullParameter(message, "message");
                        throw new MetricsStorageException(message, null);
                    }
                    // This flag makes the background task and the job setup run once per recorder.
                    // It is set only after scheduling completes without throwing, so a failure
                    // lets the next event try again.
                    if (!recorder.scheduled) {
                        // Runs deferred action 9 on a background scheduler, with success and error
                        // handled by the recorder's lambdas 0 and 1.
                        DeferredAction action = new DeferredAction(9, recorder);
                        CallableTask callable = new CallableTask(action);
                        ScheduledTask task = CommonUtils.runOn(callable, BackgroundSchedulers.get());
                        RecorderLambda onSuccess = new RecorderLambda(recorder, 0);
                        RecorderLambda onError = new RecorderLambda(recorder, 1);
                        task.subscribe(new CallbackObserver(onSuccess, onError));
                        Context context = ((SchedulerContext) recorder.schedulerContext).context;
                        Object systemService = context.getSystemService(JobScheduler.class);
                        Intrinsics.checkNotNullExpressionValue(systemService, "context.getSystemService(JobScheduler::class.java)");
                        JobScheduler scheduler = (JobScheduler) systemService;
                        // Looks for the first pending job with the fixed id. existingJob stays
                        // null when none matches.
                        List<JobInfo> allPendingJobs = scheduler.getAllPendingJobs();
                        Intrinsics.checkNotNullExpressionValue(allPendingJobs, "jobScheduler.allPendingJobs");
                        // Look for an already scheduled metrics job
                        for (JobInfo pendingJob : allPendingJobs) {
                            if (pendingJob.getId() == 88123556) {
                                existingJob = pendingJob;
                                break;
                            }
                        }
                        JobInfo info = (JobInfo) existingJob;
                        // A job is scheduled when none exists or when the existing one has a
                        // job_config_version below 1, a missing value reading as 0. A job already
                        // at version 1 is left untouched.
                        if (info == null || info.getExtras().getInt("job_config_version", 0) < 1) {
                            int count = 0;
                            ComponentName name = new ComponentName(context, SendMetricsEventJobService.class);
                            List<JobInfo> pendingJobs = scheduler.getAllPendingJobs();
                            Intrinsics.checkNotNullExpressionValue(pendingJobs, "jobScheduler.allPendingJobs");
                            // Counts pending jobs that target the job service component. The count
                            // is stored in the job extras, and a count that wraps past
                            // Integer.MAX_VALUE throws.
                            if (!pendingJobs.isEmpty()) {
                                Iterator<JobInfo> iterator = pendingJobs.iterator();
                                while (iterator.hasNext()) {
                                    if (Intrinsics.areEqual(iterator.next().getService(), name) && ++count < 0) {
                                        throw new ArithmeticException("Count overflow has happened.");
                                    }
                                }
                            }
                            JobInfo.Builder builder = new JobInfo.Builder(88123556, name);
                            int periodMinutes = Integer.parseInt("1440");
                            TimeUnitKind unit = TimeUnitKind.MINUTES;
                            Intrinsics.checkNotNullParameter(unit, "unit");
                            // Encode the period as a duration: value shifted left, low bit marks milliseconds
                            long encoded;
                            // Units ordered at or below SECONDS go straight to nanoseconds. Larger
                            // units use nanoseconds only while the value stays within the bound.
                            // Beyond it they fall back to milliseconds, clamped to the range and
                            // marked by a low bit of 1.
                            if (unit.compareTo(TimeUnitKind.SECONDS) <= 0) {
                                encoded = UnitConversions.convert(periodMinutes, unit, TimeUnitKind.NANOSECONDS) << 1;
                            } else {
                                long period = periodMinutes;
                                TimeUnitKind nanos = TimeUnitKind.NANOSECONDS;
                                long maxInUnit = UnitConversions.convert(4611686018426999999L, nanos, unit);
                                if (-maxInUnit <= period && period <= maxInUnit) {
                                    // Example: 1440 minutes is within the bound, so it becomes
                                    // 86,400,000,000,000 nanoseconds shifted left one bit, with
                                    // low bit 0.
                                    encoded = UnitConversions.convert(period, unit, nanos) << 1;
                                } else {
                                    TimeUnitKind targetUnit = TimeUnitKind.MILLISECONDS;
                                    Intrinsics.checkNotNullParameter(targetUnit, "targetUnit");
                                    encoded = (RangesKt.coerceIn(targetUnit.timeUnit.convert(period, unit.timeUnit), -4611686018427387903L,
                                            4611686018427387903L) << 1) + 1L;
                                }
                            }
                            long negativeInfinite = DurationValues.negativeInfinite;
                            long positiveInfinite = DurationValues.positiveInfinite;
                            int unitFlag = (int) encoded & 1;
                            long periodMillis;
                            // A finite millisecond value is read from the upper bits, and the two
                            // infinities map to Long.MAX_VALUE and Long.MIN_VALUE. A nanosecond
                            // value is converted down. Example: 86,400,000,000,000 ns gives a
                            // period of 86,400,000 ms, one day.
                            if (unitFlag == 1 && encoded != positiveInfinite && encoded != negativeInfinite) {
                                periodMillis = encoded >> 1;
                            } else {
                                TimeUnitKind millis = TimeUnitKind.MILLISECONDS;
                                Intrinsics.checkNotNullParameter(millis, "unit");
                                if (encoded == positiveInfinite) {
                                    periodMillis = Long.MAX_VALUE;
                                } else if (encoded == negativeInfinite) {
                                    periodMillis = Long.MIN_VALUE;
                                } else {
                                    long rawValue = encoded >> 1;
                                    TimeUnitKind sourceUnit;
                                    if (unitFlag == 0) {
                                        sourceUnit = TimeUnitKind.NANOSECONDS;
                                    } else {
                                        sourceUnit = millis;
                                    }
                                    Intrinsics.checkNotNullParameter(sourceUnit, "sourceUnit");
                                    periodMillis = millis.timeUnit.convert(rawValue, sourceUnit.timeUnit);
                                }
                            }
                            // The job needs any network; persisted keeps it across reboots.
                            JobInfo.Builder periodicBuilder = builder.setPeriodic(periodMillis).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                    .setPersisted(true);
                            // The extras record the matching job count and config version 1, which
                            // the version check above reads on later runs to skip rescheduling.
                            PersistableBundle bundle = new PersistableBundle();
                            bundle.putInt("pending_jobs_count", count);
                            bundle.putInt("job_config_version", 1);
                            // JobScheduler.schedule replaces any scheduled job that has the same
                            // id, so an older job with this id is overwritten.
                            scheduler.schedule(periodicBuilder.setExtras(bundle).build());
                        }
                        recorder.scheduled = true;
                    }
                    return Unit.INSTANCE;
                }
                case 8:
                    SendMetricsEventJobService sendMetricsEventJobService = (SendMetricsEventJobService) this.target;
                    JobParameters jobParameters = (JobParameters) this.argument;
                    // jobFinished, with no reschedule request, is called only when d is false.
                    if (!sendMetricsEventJobService.d) {
                        sendMetricsEventJobService.jobFinished(jobParameters, false);
                    }
                    return Unit.INSTANCE;
                case 9:
                    // Opens the private preferences file named by argument and returns it as the
                    // action's result.
                    SharedPreferences sharedPreferences = ((Context) this.target).getSharedPreferences((String) this.argument, Context.MODE_PRIVATE);
                    Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026me, Context.MODE_PRIVATE)");
                    return sharedPreferences;
                case 10:
                    Context applicationContext = (Context) this.target;
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
                    String dataStoreName = (String) ((StateHolder) this.argument).name;
                    Intrinsics.checkNotNullParameter(dataStoreName, "name");
                    // Example: the name settings gives datastore/settings.preferences_pb under the
                    // files directory of the application context.
                    String fileName = dataStoreName.concat(".preferences_pb");
                    Intrinsics.checkNotNullParameter(fileName, "fileName");
                    return new File(applicationContext.getApplicationContext().getFilesDir(), "datastore/" + fileName);
                // Any type not listed above subscribes the subscriber to the task's upstream.
                default:
                    ((ScheduledTask) this.target).upstream.subscribe((Subscriber) this.argument);
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            // Rethrows whatever was thrown, checked or unchecked, unwrapped. The throw keyword
            // never completes, because sneakyThrow itself always throws.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable leaves as it is, with no
        // wrapping.
        throw (T) thrown;
    }
}
