/*
 * Reads and writes model objects against their class's table through LiteDao.getDatabase, so
 * LiteDao must be initialized first. saveOrUpdate turns the object into ContentValues with
 * toValues, then updates or inserts and records the row id in baseObjId. Every finder, including
 * those of ClusterQuery, goes through query, which builds each instance with newInstance and fills
 * stored fields with read. Conditions are split by arguments into the clause and its bind values.
 */
package com.renvafen.litedao.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvafen.litedao.LiteDao;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the stored models. Conditions are given LitePal style: the WHERE clause first, then one
 * argument per "?", e.g. {@code ("easeid = ?", easeId)}; a null argument makes SQLite refuse the
 * query. Rows are read back without a no-argument constructor: the model's shortest declared
 * constructor gets zero, false or null for every parameter, then each stored field is set from
 * its column (so Kotlin data classes with only a primary constructor work).
 */
public class DataSupport {

    /** The row id once saved or loaded; 0 before. */
    private transient long baseObjId;

    /**
     * Without conditions: updates this object's own row if it has one, otherwise inserts it. With
     * conditions: updates every row they match with this object's values, or inserts the object
     * when none matches.
     */
    public synchronized boolean saveOrUpdate(String... conditions) {
        SQLiteDatabase db = LiteDao.getDatabase();
        String table = LiteDao.getTableName(getClass());
        ContentValues values = toValues();
        if (conditions == null || conditions.length == 0) {
            // An id whose row was deleted updates nothing, so the code falls through and inserts a
            // fresh row, replacing baseObjId with the new id.
            if (baseObjId > 0 && db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0) {
                return true;
            }
        } else {
            String[] args = arguments(conditions);
            // Rows come back ordered by id and only the first id is kept: if rows 3 and 7 match,
            // baseObjId becomes 3 while both rows get the update.
            Cursor cursor = db.query(table, new String[]{"id"}, conditions[0], args, null, null, "id");
            try {
                if (cursor.moveToFirst()) {
                    baseObjId = cursor.getLong(0);
                    return db.update(table, values, conditions[0], args) > 0;
                }
            } finally {
                cursor.close();
            }
        }
        // insert returns -1 on failure; baseObjId is then left as it was.
        long id = db.insert(table, null, values);
        if (id == -1) {
            return false;
        }
        baseObjId = id;
        return true;
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, "id", null);
    }

    public static <T> T findLast(Class<T> modelClass) {
        List<T> list = query(modelClass, null, "id DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /** Deletes the rows the conditions match (all rows without conditions); returns how many. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        // Without conditions the WHERE clause is null, which deletes every row of the table.
        boolean all = conditions == null || conditions.length == 0;
        return LiteDao.getDatabase().delete(LiteDao.getTableName(modelClass),
                all ? null : conditions[0], all ? null : arguments(conditions));
    }

    static String[] arguments(String[] conditions) {
        // Drops the clause and keeps the bind values: {"a = ? and b = ?", "1", "2"} gives {"1",
        // "2"}; a lone clause gives an empty array.
        return Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy, String limit) {
        boolean all = conditions == null || conditions.length == 0;
        Cursor cursor = LiteDao.getDatabase().query(LiteDao.getTableName(modelClass), null,
                all ? null : conditions[0], all ? null : arguments(conditions), null, null, orderBy, limit);
        List<T> list = new ArrayList<>();
        try {
            // Stored fields are worked out once per query, not once per row.
            List<Field> fields = LiteDao.getColumns(modelClass);
            while (cursor.moveToNext()) {
                T model = newInstance(modelClass);
                for (Field f : fields) {
                    // A missing column or a NULL value leaves the field at whatever the
                    // constructor gave it.
                    int index = cursor.getColumnIndex(f.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        f.set(model, read(cursor, index, f.getType()));
                    }
                }
                // Classes not extending DataSupport are still filled but keep no row id.
                if (model instanceof DataSupport) {
                    ((DataSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndex("id"));
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures surface unchecked, naming the model class, with the cursor still
            // closed by finally.
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private static <T> T newInstance(Class<T> modelClass) throws ReflectiveOperationException {
        Constructor<?> best = null;
        // Picks the constructor with fewest parameters, skipping synthetic ones; on a tie the
        // first one found is kept.
        for (Constructor<?> c : modelClass.getDeclaredConstructors()) {
            if (!c.isSynthetic() && (best == null || c.getParameterTypes().length < best.getParameterTypes().length)) {
                best = c;
            }
        }
        Class<?>[] types = best.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Primitive parameters need a real zero because Constructor.newInstance cannot pass
            // null for them; object parameters get null.
            args[i] = zero(types[i]);
        }
        // Lets private or package-private constructors be called as well.
        best.setAccessible(true);
        return modelClass.cast(best.newInstance(args));
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        return type == int.class ? 0 : null;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        // Covers the same types LiteDao maps to INTEGER and REAL; any other stored field is a
        // String and read as text.
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == short.class || type == Short.class) return cursor.getShort(index);
        // Bytes come through getInt and are narrowed, e.g. a stored 300 comes back as 44.
        if (type == byte.class || type == Byte.class) return (byte) cursor.getInt(index);
        // Booleans are stored by toValues as 1 or 0, so any non-zero number reads as true.
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        return cursor.getString(index);
    }

    private ContentValues toValues() {
        ContentValues values = new ContentValues();
        try {
            for (Field f : LiteDao.getColumns(getClass())) {
                // getColumns has already made each field accessible.
                Object v = f.get(this);
                String key = f.getName();
                // Boolean is written as 1/0, Float and Double are checked before other numbers so
                // they stay real (2.5f stays 2.5) while other numbers are widened to long (short 7
                // becomes 7L).
                if (v == null) values.putNull(key);
                else if (v instanceof Boolean) values.put(key, (Boolean) v ? 1 : 0);
                else if (v instanceof Float || v instanceof Double) values.put(key, ((Number) v).doubleValue());
                else if (v instanceof Number) values.put(key, ((Number) v).longValue());
                else values.put(key, v.toString());
            }
        } catch (IllegalAccessException e) {
            // Access failures are rethrown unchecked, so a save never returns false for this
            // reason.
            throw new IllegalStateException(e);
        }
        return values;
    }
}
