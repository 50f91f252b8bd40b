package online.norvador.app.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import java.util.UUID;
import java.util.concurrent.Executors;

/** A fresh WorkManager for each test's application (its static instance outlives a test). */
final class TestWork {
    private TestWork() {}

    static void install(Context context) {
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createTestWorkManager(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /** Waits until the work has finished (idling the main looper meanwhile) and returns its state. */
    static WorkInfo.State finish(Context context, UUID id) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000L;
        WorkInfo info;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            info = WorkManager.getInstance(context).getWorkInfoById(id).get();
        } while ((info == null || !info.getState().isFinished()) && System.currentTimeMillis() < deadline);
        return info == null ? null : info.getState();
    }
}
