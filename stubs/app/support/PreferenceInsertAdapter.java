// Stand-in for WorkManager's PreferenceDao_Impl insertion adapter.
package app.support;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.Preference;

public class PreferenceInsertAdapter {
    public final WorkDatabase database;

    public PreferenceInsertAdapter(WorkDatabase database) {
        this.database = database;
    }

    /**
     * Stores nothing, unlike Room's insertion adapter, which writes the row.
     */
    public void insert(Preference preference) {
    }
}
