// Stand-in for LitePal's query builder (see org.litepal.LitePal).
package org.litepal;

public class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> FindMultiExecutor<T> findAsync(Class<T> modelClass) {
        return new FindMultiExecutor<T>(modelClass, conditions);
    }
}
