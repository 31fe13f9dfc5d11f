// Stand-in for LitePal's async delete: the delete runs when listen is called, the callback is
// posted to the main looper.
package org.litepal;

import android.os.Handler;
import android.os.Looper;

import org.litepal.crud.callback.UpdateOrDeleteCallback;

public class UpdateOrDeleteExecutor {
    private final Class<?> modelClass;
    private final String[] conditions;

    UpdateOrDeleteExecutor(Class<?> modelClass, String[] conditions) {
        this.modelClass = modelClass;
        this.conditions = conditions;
    }

    public void listen(final UpdateOrDeleteCallback callback) {
        final int rows = LitePal.delete(modelClass, conditions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(rows);
            }
        });
    }
}
