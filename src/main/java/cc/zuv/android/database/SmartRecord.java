package cc.zuv.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cc.zuv.android.database.annotation.Id;
import cc.zuv.android.database.annotation.Table;
import cc.zuv.lang.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库自描述: 实体类首次使用时按其字段建表(列名即字段名, boolean 存 0/1, @Id 字段为自增主键),
 * 表名取 @Table(name), 否则为类名. where/order/limit 为调用方写好的 SQL 片段, 原样使用.
 */
public class SmartRecord {
	private static final Logger logger = LoggerFactory.getLogger(SmartRecord.class.getSimpleName());

	public interface DbUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private final SQLiteOpenHelper helper;
	private final boolean log;
	private final Map<Class<?>, Entity> entities = new ConcurrentHashMap<Class<?>, Entity>();

	private SmartRecord(Context context, String name, boolean log, int dbVersion, final DbUpdateListener listener) {
		this.log = log;
		// SQLiteOpenHelper 不接受小于1的版本
		helper = new SQLiteOpenHelper(context, name, null, Math.max(1, dbVersion)) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				if (listener != null) {
					listener.onUpgrade(db, oldVersion, newVersion);
				}
			}
		};
	}

	/**
	 * @param dbDir 数据库目录, 为null时用应用的数据库目录
	 */
	public static SmartRecord create(Context context, String dbDir, String dbName, boolean log, int dbVersion, DbUpdateListener listener) {
		String name = dbDir == null ? dbName : new File(dbDir, dbName).getAbsolutePath();
		return new SmartRecord(context, name, log, dbVersion, listener);
	}

	public void save(Object entity) {
		Entity e = entity(entity.getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field field : e.fields) {
				Object value = field.get(entity);
				if (field == e.id && ((Number) value).longValue() == 0) {
					continue;
				}
				put(values, field.getName(), value);
			}
			long rowid = db().insert(e.table, null, values);
			if (e.id != null && rowid != -1) {
				setId(e.id, entity, rowid);
			}
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public void update(Class<?> clazz, String setClause, String whereClause) {
		exec("UPDATE " + entity(clazz).table + " SET " + setClause + where(whereClause));
	}

	public void delete(Object entity) {
		Entity e = entity(entity.getClass());
		try {
			db().delete(e.table, e.id.getName() + " = ?", new String[] { String.valueOf(e.id.get(entity)) });
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public void deleteAll(Class<?> clazz) {
		exec("DELETE FROM " + entity(clazz).table);
	}

	public void deleteByWhere(Class<?> clazz, String where) {
		exec("DELETE FROM " + entity(clazz).table + where(where));
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null, null, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		return findAllByWhere(clazz, null, orderBy, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return findAllByWhere(clazz, where, null, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy) {
		return findAllByWhere(clazz, where, orderBy, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String where, String orderBy, String limit) {
		Entity e = entity(clazz);
		String sql = "SELECT * FROM " + e.table + where(where);
		if (StringUtils.NotEmpty(orderBy)) {
			sql += " ORDER BY " + orderBy;
		}
		if (StringUtils.NotEmpty(limit)) {
			sql += " LIMIT " + limit;
		}
		if (log) {
			logger.debug(sql);
		}
		List<T> list = new ArrayList<T>();
		try (Cursor cursor = db().rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				T item = newInstance(clazz);
				for (Field field : e.fields) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0) {
						field.set(item, read(cursor, index, field.getType()));
					}
				}
				list.add(item);
			}
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
		return list;
	}

	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	private void exec(String sql) {
		if (log) {
			logger.debug(sql);
		}
		db().execSQL(sql);
	}

	private static String where(String where) {
		return StringUtils.NotEmpty(where) ? " WHERE " + where : "";
	}

	/**
	 * 实体的表与列, 首次使用时建表
	 */
	private Entity entity(Class<?> clazz) {
		Entity e = entities.get(clazz);
		if (e == null) {
			synchronized (entities) {
				e = entities.get(clazz);
				if (e == null) {
					e = new Entity(clazz);
					exec(e.ddl());
					entities.put(clazz, e);
				}
			}
		}
		return e;
	}

	private static class Entity {
		final String table;
		final List<Field> fields = new ArrayList<Field>();
		Field id;

		Entity(Class<?> clazz) {
			Table t = clazz.getAnnotation(Table.class);
			table = t != null ? t.name() : clazz.getSimpleName();
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int mod = field.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic() || type(field.getType()) == null) {
						continue;
					}
					field.setAccessible(true);
					fields.add(field);
					if (field.isAnnotationPresent(Id.class)) {
						id = field;
					}
				}
			}
		}

		String ddl() {
			StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
			for (int i = 0; i < fields.size(); i++) {
				Field field = fields.get(i);
				sb.append(i > 0 ? ", " : "").append(field.getName()).append(' ');
				sb.append(field == id ? "INTEGER PRIMARY KEY AUTOINCREMENT" : type(field.getType()));
			}
			return sb.append(")").toString();
		}
	}

	/**
	 * 字段类型对应的列类型, 不能存的类型为null
	 */
	private static String type(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == int.class || type == long.class || type == boolean.class) {
			return "INTEGER";
		}
		if (type == float.class || type == double.class) {
			return "REAL";
		}
		return null;
	}

	private static void put(ContentValues values, String name, Object value) {
		if (value == null) {
			values.putNull(name);
		} else if (value instanceof Boolean) {
			values.put(name, (Boolean) value ? 1 : 0);
		} else if (value instanceof Float || value instanceof Double) {
			values.put(name, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			values.put(name, ((Number) value).longValue());
		} else {
			values.put(name, (String) value);
		}
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (type == String.class) {
			return cursor.isNull(index) ? null : cursor.getString(index);
		}
		if (type == boolean.class) {
			return cursor.getLong(index) != 0;
		}
		if (type == int.class) {
			return cursor.getInt(index);
		}
		if (type == long.class) {
			return cursor.getLong(index);
		}
		if (type == float.class) {
			return cursor.getFloat(index);
		}
		return cursor.getDouble(index);
	}

	private static void setId(Field field, Object entity, long rowid) throws IllegalAccessException {
		if (field.getType() == int.class) {
			field.set(entity, (int) rowid);
		} else {
			field.set(entity, rowid);
		}
	}

	private static <T> T newInstance(Class<T> clazz) throws ReflectiveOperationException {
		Constructor<T> constructor = clazz.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}
}
