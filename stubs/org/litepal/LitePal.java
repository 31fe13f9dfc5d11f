// Stand-in for the LitePal ORM: a small replacement over Android's SQLite. Database "litepal.db";
// one table per model class (its simple name lower-cased), made on first use from the class's
// declared non-static fields (int/long/boolean INTEGER, float/double REAL, String TEXT) plus
// "id INTEGER PRIMARY KEY AUTOINCREMENT"; rows map back to objects by column name.
// Conditions: conditions[0] is the SQL condition, the rest its '?' arguments.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LitePal {
    private static SQLiteOpenHelper helper;

    /**
     * Unlike LitePal, which reads the database name, version and model list from litepal.xml, this
     * stub ignores that file: it always opens litepal.db at version 1, and its onCreate and
     * onUpgrade do nothing, so a table exists only once database() creates it for a model.
     */
    public static void initialize(Context context) {
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static int count(Class<?> modelClass) {
        return (int) DatabaseUtils.queryNumEntries(database(modelClass), table(modelClass));
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static UpdateOrDeleteExecutor deleteAllAsync(Class<?> modelClass, String... conditions) {
        return new UpdateOrDeleteExecutor(modelClass, conditions);
    }

    /** Inserts the model as a new row (LitePalSupport.save). */
    public static boolean insert(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(model.getClass())) {
                values.putObject(field.getName(), field.get(model));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return database(model.getClass()).insert(table(model.getClass()), null, values) != -1;
    }

    static <T> List<T> find(Class<T> modelClass, String[] conditions) {
        List<T> rows = new ArrayList<T>();
        Cursor cursor = database(modelClass).query(table(modelClass), null, selection(conditions),
                arguments(conditions), null, null, null);
        try {
            while (cursor.moveToNext()) {
                T row = modelClass.getDeclaredConstructor().newInstance();
                for (Field field : columns(modelClass)) {
                    int i = cursor.getColumnIndexOrThrow(field.getName());
                    Class<?> type = field.getType();
                    if (type == int.class) {
                        field.setInt(row, cursor.getInt(i));
                    } else if (type == long.class) {
                        field.setLong(row, cursor.getLong(i));
                    } else if (type == boolean.class) {
                        field.setBoolean(row, cursor.getInt(i) != 0);
                    } else if (type == float.class) {
                        field.setFloat(row, cursor.getFloat(i));
                    } else if (type == double.class) {
                        field.setDouble(row, cursor.getDouble(i));
                    } else {
                        field.set(row, cursor.getString(i));
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    static int delete(Class<?> modelClass, String[] conditions) {
        return database(modelClass).delete(table(modelClass), selection(conditions), arguments(conditions));
    }

    private static String selection(String[] conditions) {
        return conditions.length == 0 ? null : conditions[0];
    }

    private static String[] arguments(String[] conditions) {
        return conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    /** The database, with the model's table created if it is not there yet. */
    private static SQLiteDatabase database(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(modelClass)
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            sql.append(", ").append(field.getName()).append(' ').append(sqlType(field.getType()));
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL(sql.append(')').toString());
        return db;
    }

    /** The model's declared non-static fields of a stored type. */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && sqlType(field.getType()) != null) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Only int, long, boolean, float, double and String fields become columns here. LitePal also
     * stores types such as Date, byte[] and boxed numbers, which this stub leaves out of the table
     * and never saves or loads.
     */
    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class || type == boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == double.class) {
            return "REAL";
        }
        return type == String.class ? "TEXT" : null;
    }
}
