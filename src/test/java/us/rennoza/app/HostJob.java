/*
 * Acts as the job scheduler's side of a job in tests. params wraps this callback and a job id in a
 * JobParameters, with null or false for every other argument. dequeueWork hands out the Intents
 * queued by with in order, then null once the queue is empty. completeWork always reports success,
 * and every other callback does nothing.
 */
package us.rennoza.app;

import android.app.job.IJobCallback;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;

/** The job host's part: the JobParameters the system hands a job, with its queued work. */
final class HostJob extends IJobCallback.Stub {
    /**
     * Drained oldest first by dequeueWork.
     */
    final Deque<JobWorkItem> work = new ArrayDeque<>();

    static JobParameters params(HostJob host, int jobId) {
        return new JobParameters(host, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    HostJob with(Intent intent) { work.add(new JobWorkItem(intent)); return this; }

    @Override public JobWorkItem dequeueWork(int jobId) { return work.poll(); }
    @Override public boolean completeWork(int jobId, int workId) { return true; }
    @Override public void jobFinished(int jobId, boolean reschedule) {}
    @Override public void acknowledgeStartMessage(int jobId, boolean ongoing) {}
    @Override public void acknowledgeStopMessage(int jobId, boolean reschedule) {}
    @Override public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long transferredBytes) {}
    @Override public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long transferredBytes) {}
    @Override public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) {}
    @Override public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) {}
    @Override public void setNotification(int jobId, int notificationId, android.app.Notification notification, int jobEndNotificationPolicy) {}
}
