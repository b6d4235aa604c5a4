package com.renvafen.litedao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvafen.litedao.annotation.Column;
import com.renvafen.litedao.crud.DataSupport;
import com.renvafen.litedao.parser.LiteDaoModule;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the one open database. Each class of the module's list has a table named after the class,
 * with an INTEGER primary key "id" and one column per stored field (see {@link #getColumns}).
 * Creating the database or raising the module's version creates missing tables and adds missing
 * columns; nothing is dropped.
 */
public final class LiteDao {

    private static Context context;
    private static LiteDaoModule module;
    private static SQLiteOpenHelper helper;

    private LiteDao() {
    }

    public static synchronized void initialize(Context ctx, LiteDaoModule daoModule) {
        context = ctx.getApplicationContext();
        module = daoModule;
        refreshLiteDao();
    }

    /**
     * Closes the current database and opens the one the module names now (the name depends on
     * the logged-in user).
     */
    public static synchronized void refreshLiteDao() {
        if (helper != null) {
            helper.close();
        }
        helper = new Helper(context, module.getDbName(), module.getVersion(), module.getClassList());
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("LiteDao.initialize has not been called");
        }
        return helper.getWritableDatabase();
    }

    public static String getTableName(Class<?> cls) {
        return cls.getSimpleName();
    }

    /**
     * The stored fields of a model: its own and inherited fields below DataSupport, except static,
     * transient and synthetic ones, those marked {@code @Column(ignore = true)} and those of a type
     * without a column type.
     */
    public static List<Field> getColumns(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || (column != null && column.ignore()) || columnType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static String columnType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        return type == String.class ? "TEXT" : null;
    }

    private static void createTables(SQLiteDatabase db, List<Class<?>> classes) {
        for (Class<?> cls : classes) {
            String table = getTableName(cls);
            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase());
                }
            } finally {
                cursor.close();
            }
            if (existing.isEmpty()) {
                StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field f : getColumns(cls)) {
                    sql.append(", ").append(f.getName()).append(' ').append(columnType(f.getType()));
                }
                db.execSQL(sql.append(')').toString());
            } else {
                for (Field f : getColumns(cls)) {
                    if (!existing.contains(f.getName().toLowerCase())) {
                        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + f.getName() + " " + columnType(f.getType()));
                    }
                }
            }
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        private final List<Class<?>> classes;

        Helper(Context context, String name, int version, List<Class<?>> classes) {
            super(context, name, null, version);
            this.classes = classes;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db, classes);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            createTables(db, classes);
        }
    }
}
