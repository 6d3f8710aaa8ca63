package com.quaroria.rms.dao.pub;

import com.alibaba.fastjson.JSONArray;
import com.quaroria.rms.exception.RtException;
import com.quaroria.rms.utils.Common;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import javax.sql.rowset.serial.SerialException;

import org.skife.jdbi.v2.Call;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.OutParameters;
import org.skife.jdbi.v2.PreparedBatch;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.ResultIterator;
import org.skife.jdbi.v2.Update;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

/**
 * 数据库操作类
 */
public class DaoHandler {
	/**
	 * One Handle is shared by every call on this object; begin and commit act on this same handle.
	 */
	private Handle handle;//数据库操作管理
	// 映射
	private ResultSetMapper<Map<String, Object>> mapper = new DaoMapper();

	// 事务接口
	public interface IDaoTransaction {
		void execute();

		void execute(JSONArray ja);
	}

	// 事务类
	public abstract class DaoTransaction implements IDaoTransaction {
		/**
		 * Both methods do nothing by default, so a subclass overrides only the form it is run
		 * with.
		 */
		public void execute() {

		}

		public void execute(JSONArray ja) {
		}
	}

	/**
	 * @return the handle
	 */
	public Handle getHandle() {
		return handle;
	}

	/**
	 * @param handle the handle to set
	 */
	public void setHandle(Handle handle) {
		this.handle = handle;
	}
	
	
	
	
	
	/**
	 * @return the mapper
	 */
	public ResultSetMapper<Map<String, Object>> getMapper() {
		return mapper;
	}

	/**
	 * @param mapper the mapper to set
	 */
	public void setMapper(ResultSetMapper<Map<String, Object>> mapper) {
		this.mapper = mapper;
	}
	
	/**
	 * 获得接口
	 * 
	 * @param type
	 * @return T
	 */
	public <T> T attachDao(Class<T> type) {
		return handle.attach(type);
	}
	
	/**
	 * 查询
	 * 
	 * @param sql
	 *            String
	 * @return Query
	 */
	public Query<Map<String, Object>> query(String sql) {
		return handle.createQuery(sql).map(mapper);
	}

	/**
	 * 查询，取第一行
	 * 
	 * @param sql
	 *            String
	 * @return Map
	 */
	public Map<String, Object> queryForMap(String sql) {
		return queryForMap(sql, null);
	}

	/**
	 * 查询，取第一行
	 * 
	 * @param sql
	 *            String
	 * @param map
	 *            Map
	 * @return Map
	 */
	public Map<String, Object> queryForMap(String sql, Map<String, Object> map) {
		// first() yields null when there is no row; a null map binds nothing.
		Query<Map<String, Object>> query = handle.createQuery(sql).map(mapper);
		return query.bindFromMap(map).first();
	}

	/**
	 * 查询
	 * 
	 * @param sql
	 *            String
	 * @return List
	 */
	public List<Map<String, Object>> queryForList(String sql) {
		return queryForList(sql, null);
	}

	/**
	 * 查询
	 * 
	 * @param sql
	 *            String
	 * @param map
	 *            Map
	 * @return List
	 */
	public List<Map<String, Object>> queryForList(String sql,
			Map<String, Object> map) {
		Query<Map<String, Object>> query = handle.createQuery(sql).map(mapper);
		return query.bindFromMap(map).list();
	}

	/**
	 * 查询
	 * 
	 * @param sql
	 *            String
	 * @param maxRows
	 *            int
	 * @return List
	 */
	public List<Map<String, Object>> queryForList(String sql, int maxRows) {
		return queryForList(sql, null, maxRows);
	}

	/**
	 * 查询
	 * 
	 * @param sql
	 *            String
	 * @param map
	 *            Map
	 * @param maxRows
	 *            int
	 * @return List
	 */
	public List<Map<String, Object>> queryForList(String sql,
			Map<String, Object> map, int maxRows) {
		Query<Map<String, Object>> query = handle.createQuery(sql).map(mapper);
		// maxRows limits how many rows are read into the list.
		return query.bindFromMap(map).list(maxRows);
	}

	/**
	 * 查询
	 * 
	 * @param sql
	 *            String
	 * @return ResultIterator
	 */
	public ResultIterator<Map<String, Object>> queryForIterator(String sql) {
		return queryForIterator(sql, null);
	}

	/**
	 * 查询
	 * 
	 * @param sql
	 *            String
	 * @param map
	 *            Map
	 * @return ResultIterator
	 */
	public ResultIterator<Map<String, Object>> queryForIterator(String sql,
			Map<String, Object> map) {
		// The caller must close the iterator to release the statement and result set.
		Query<Map<String, Object>> query = handle.createQuery(sql).map(mapper);
		return query.bindFromMap(map).iterator();
	}
	
	/**
	 * 执行sql语句
	 *
	 * @param sql
	 *            String
	 * @return Update
	 */
	public Update exec(String sql) {
		return handle.createStatement(sql);
	}
	
	/**
	 * 执行sql语句
	 * 
	 * @param sql
	 *            String
	 * @return int
	 */
	public synchronized int execSQL(String sql) {
		return execSQL(sql, null);
	}

	/**
	 * 
	 * @param sql
	 * @param map
	 * @return
	 */
	public synchronized int execSQL(String sql, Map<String, Object> map) {
		Update update = handle.createStatement(sql);
		return update.bindFromMap(map).execute();
	}

	/**
	 * 执行
	 * @param sql
	 * @return
	 */
	public synchronized PreparedBatch execBatch(String sql) {
		return handle.prepareBatch(sql);
	}

	/**
	 * 执行
	 * @param sql
	 * @param count
	 * @return
	 */
	public synchronized int[] execBatchSQL(String sql, int count) {
		// Adds count copies with no bindings, so it fits only SQL that has no parameters.
		PreparedBatch batch = handle.prepareBatch(sql);
		for (int i = 0; i < count; i++) {
			batch.add();
		}
		
		return batch.execute();
	}
	
	/**
	 * 执行
	 * 
	 * @param sql
	 * @param maps
	 * @return int[]
	 */
	public synchronized int[] execBatchSQL(String sql, Map<String, Object>[] maps) {
		if (maps == null || maps.length == 0) {
			return new int[0];
		}
		
		PreparedBatch batch = handle.prepareBatch(sql);
		for (int i = 0; i < maps.length; i++) {
			Map<String, Object> map = maps[i];
			batch.add(map);
		}
		if (batch.size() > 0) {
			return batch.execute();
		}
		return new int[0];
	}
	
	/**
	 * 执行
	 * 
	 * @param sql
	 * @param maps
	 * @return
	 */
	public synchronized int[] execBatchSQL(String sql, Object[] maps) {
		// Elements that are not maps are dropped without notice; if none remain, the batch is not
		// executed and an empty array is returned.
		if (maps == null || maps.length == 0) {
			return new int[0];
		}
		
		PreparedBatch batch = handle.prepareBatch(sql);
		for (int i = 0; i < maps.length; i++) {
			Object object = maps[i];
			if (object instanceof Map) {
				Map map = (Map) object;
				batch.add(map);
			}
		}
		if (batch.size() > 0) {
			return batch.execute();
		}
		return new int[0];
	}
	
	/**
	 * 执行
	 * 
	 * @param sql
	 * @param it
	 * @return
	 */
	public synchronized int[] execBatchSQL(String sql, Iterator it) {
		// Reads the iterator to the end, so it cannot be reused after this call.
		if (it == null || it.hasNext() == false) {
			return new int[0];
		}
		
		PreparedBatch batch = handle.prepareBatch(sql);
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof Map) {
				Map map = (Map) object;
				batch.add(map);
			}
		}
		if (batch.size() > 0) {
			return batch.execute();
		}
		return new int[0];
	}

	/**
	 * 执行存储过程
	 *
	 * @param sql
	 *            String
	 * @return OutParameters
	 */
	public OutParameters callProc(String sql) {
		return callProc(sql,null);
	}

	
	/**
	 * 执行存储过程
	 * 
	 * @param sql
	 *            String
	 * @return OutParameters
	 */
	public OutParameters callProc(String sql, Map<String, Object> map) {
		Call call = handle.createCall(sql);
		return call.bindFromMap(map).invoke();
	}

	/**
	 * 事务执行
	 *
	 * @param trans
	 *            DaoTransaction
	 */
	public synchronized void execute(DaoTransaction trans, JSONArray ja) {
		handle.begin();
		try {
			trans.execute(ja);
			handle.commit();
		} catch (Exception e) {
			handle.rollback();
			throw new RtException(e);
		}
	}
	
	public synchronized void execute(DaoTransaction trans) {
		handle.begin();
		try {
			trans.execute();
			handle.commit();
		} catch (Exception e) {
			handle.rollback();
			throw new RtException(e);
		}
	}
	
	/**
	 * 事务执行
	 * 
	 * @param sql
	 *            String
	 * @return int
	 */
	public synchronized int tSQL(String sql) {
		return tSQL(sql, null);
	}

	/**
	 * 事务执行
	 * 
	 * @param sql
	 *            String
	 * @param data
	 *            Map
	 * @return int
	 */
	public synchronized int tSQL(String sql, Map<String, Object> data) {
		handle.begin();
		try {
			int result = execSQL(sql, data);
			handle.commit();
			return result;
		} catch (Exception e) {
			handle.rollback();
			throw new RtException(e);
		}
	}
	
	/**
	 * 事务执行，批量
	 * 
	 * @param sql
	 *            String
	 * @return int[]
	 */
	public synchronized int[] tSQLs(String sql, int count) {
		handle.begin();
		try {
			int[] result = execBatchSQL(sql, count);
			handle.commit();
			return result;
		} catch (Exception e) {
			handle.rollback();
			throw new RtException(e);
		}
	}
	
	/**
	 * 事务执行，批量
	 * 
	 * @param sql
	 *            String
	 * @param input
	 *            Object[]
	 * @return int[]
	 */
	public synchronized int[] tSQLs(String sql,  Object[] input) {
		handle.begin();
		try {
			int[] result = execBatchSQL(sql, input);
			handle.commit();
			return result;
		} catch (Exception e) {
			handle.rollback();
			throw new RtException(e);
		}
	}
	
	/**
	 * 事务执行，批量
	 * 
	 * @param sql
	 *            String
	 * @param input
	 *            Iterator
	 * @return int[]
	 */
	public synchronized int[] tSQLs(String sql,  Iterator<Object> input) {
		handle.begin();
		try {
			int[] result = execBatchSQL(sql, input);
			handle.commit();
			return result;
		} catch (Exception e) {
			handle.rollback();
			throw new RtException(e);
		}
	}
	
	/**
	 * 生成CLOB
	 *
	 * @param data
	 *            String
	 * @return Clob
	 */
	public Clob clob(String data) {
		if (Common.isEmpty(data)) {
			return clob(new char[0]);
		}
		return clob(data.toCharArray());
	}

	/**
	 * 生成CLOB
	 * 
	 * @param data
	 *            char []
	 * @return Clob
	 */
	public Clob clob(char[] data) {
		if (data == null) {
			data = new char[0];
		}

		// Returns null when SerialClob construction fails; the exception is swallowed.
		Clob c = null;
		try {
			c = new SerialClob(data);
		} catch (SerialException e) {

		} catch (SQLException e) {

		}
		
		return c;
	}
	
	/**
	 * 生成BLOB
	 * 
	 * @param data
	 *            String
	 * @return Blob
	 */
	public Blob blob(String data) {
		if (Common.isEmpty(data)) {
			return blob(new byte[0]);
		}
		// getBytes uses the platform default charset, so the stored bytes depend on the JVM
		// settings.
		return blob(data.getBytes());
	}
	
	/**
	 * 生成BLOB
	 * 
	 * @param data
	 *            byte []
	 * @return Blob
	 */
	public Blob blob(byte[] data) {
		if (data == null) {
			data = new byte[0];
		}
		
		// Returns null when SerialBlob construction fails; the exception is swallowed.
		Blob b = null;
		try {
			b = new SerialBlob(data);
		} catch (SerialException e) {

		} catch (SQLException e) {

		}
		
		return b;
	}
}
