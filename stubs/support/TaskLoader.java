// Stand-in for androidx.loader's AsyncTaskLoader delivering into LiveData.
package support;

import androidx.lifecycle.MutableLiveData;

import loader.LoadTask;

public class TaskLoader {
    public LoadTask cancellingTask;
    public LoadTask currentTask;
    public boolean abandoned;
    public MutableLiveData liveData;

    public void executePendingTask() {
    }
}
