// Stand-in for LitePal's async find: the query runs when listen is called, the callback is posted
// to the main looper.
package org.litepal;

import android.os.Handler;
import android.os.Looper;

import org.litepal.crud.callback.FindMultiCallback;

import java.util.List;

public class FindMultiExecutor<T> {
    private final Class<T> modelClass;
    private final String[] conditions;

    FindMultiExecutor(Class<T> modelClass, String[] conditions) {
        this.modelClass = modelClass;
        this.conditions = conditions;
    }

    public void listen(final FindMultiCallback<T> callback) {
        final List<T> rows = LitePal.find(modelClass, conditions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(rows);
            }
        });
    }
}
