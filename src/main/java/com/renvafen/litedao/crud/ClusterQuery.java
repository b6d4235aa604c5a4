package com.renvafen.litedao.crud;

import android.database.DatabaseUtils;

import com.renvafen.litedao.LiteDao;

import java.util.List;

/**
 * The conditions of {@link DataSupport#where}, applied to the table of the class given to each
 * finder.
 */
public class ClusterQuery {

    private final String[] conditions;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /** The first matching row in insertion order, or null. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = DataSupport.query(modelClass, conditions, "id", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public int count(Class<?> modelClass) {
        boolean all = conditions == null || conditions.length == 0;
        return (int) DatabaseUtils.queryNumEntries(LiteDao.getDatabase(), LiteDao.getTableName(modelClass),
                all ? null : conditions[0], all ? null : DataSupport.arguments(conditions));
    }
}
