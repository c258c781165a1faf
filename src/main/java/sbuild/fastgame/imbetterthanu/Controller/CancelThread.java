package sbuild.fastgame.imbetterthanu.Controller;

import android.os.AsyncTask;

/**
 * Posted with a delay next to a LoginTask: when it runs, it cancels the task if that is still
 * running. A task that has already finished is left alone.
 */
public class CancelThread implements Runnable {
    private final LoginTask task;

    public CancelThread(LoginTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.getStatus() == AsyncTask.Status.RUNNING)
            task.cancel(true);
    }
}
