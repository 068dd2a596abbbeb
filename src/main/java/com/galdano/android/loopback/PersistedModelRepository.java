/*
 * Caches models of one remote class in a SnappyDB key-value store, alongside the server access
 * inherited from ModelRepository. Each object is stored under "<className>_<id>" and the last
 * fetched list under "<className>_all", as maps holding three sub-maps: modelProperties,
 * creationParameters and overflow. A static registry and one global database let bindPersistency
 * and unbindPersistency switch storage for every repository at once. createObject and findAll
 * write through to the cache, while fetchCache and fetchCacheAll read entries back and rebuild
 * objects.
 */
package com.galdano.android.loopback;

import com.snappydb.DB;
import com.snappydb.SnappydbException;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.remoting.BeanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PersistedModelRepository<T extends PersistedModel> extends ModelRepository<T> {

	private DB snappyDatabase;
	private static DB globalSnappy;
	/**
	 * Every constructed repository adds itself here so that a later bindPersistency can reach it;
	 * the set also serves as the lock guarding globalSnappy.
	 */
	private static HashSet<PersistedModelRepository> repositories = new HashSet<PersistedModelRepository>();
	

	public PersistedModelRepository(String className) {
		super(className);
		// Registration and the read of globalSnappy share the lock used by bind and unbind, so a
		// repository created during binding gets the database either here or from the bind loop.
		synchronized(repositories) {
			repositories.add(this);
			if (globalSnappy != null) {
				setSnappyDatabase(globalSnappy);
			}
		}
	}

	public PersistedModelRepository(String className, Class<T> modelClass) {
		super(className, modelClass);
		synchronized(repositories) {
			repositories.add(this);
			if (globalSnappy != null) {
				setSnappyDatabase(globalSnappy);
			}
		}
	}

	public PersistedModelRepository(String remoteClassName,
			String nameForRestUrl, Class<T> modelClass) {
		super(remoteClassName, nameForRestUrl, modelClass);
		synchronized(repositories) {
			repositories.add(this);
			if (globalSnappy != null) {
				setSnappyDatabase(globalSnappy);
			}
		}
	}
	
	public void setSnappyDatabase(DB db) {
		snappyDatabase = db;
	}
	
	
	
	public void save(T obj) {
			if (snappyDatabase == null) {
			throw new IllegalStateException("SnappyDB for local persistence is not set. Set this from the proper context with the proper lifecycle!");
		}
		
		// For className "Note" and id 7 the key is "Note_7"; fetchCache and both destroy methods
		// build the same form.
		final String key = String.format("%s_%s", getClassName(), obj.getId());
		
		try {
			Map<String, Object> properties = BeanUtil.getProperties(obj, true, true);
			
			// The three key names must match those read back in fetchCache and fetchCacheAll.
			HashMap<String, Object> store = new HashMap<String, Object>();
			store.put("modelProperties", (HashMap<String,Object>)properties);
			store.put("creationParameters", (HashMap<String,Object>)obj.getCreationParameters());
			store.put("overflow", (HashMap<String,Object>)obj.overflow);
			
			// The lock is the DB object itself, so all repositories bound to the same database
			// serialize their access.
			synchronized(snappyDatabase) {
				snappyDatabase.put(key, store);
			}
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T createObject(Map<String, ?> attributes) {
		
		T obj = super.createObject(attributes);
		
		// Only objects with an id are cached. Restoring from cache builds through the parent
		// instead, so it never rewrites an entry. With no DB bound, creating such an object throws.
		if (obj != null && obj.getId()  != null) {
			save(obj);
		}
		
		return obj;
	}


	@Override
	public void findAll(final ListCallback<T> callback) {
		super.findAll(new ListCallback<T>() {

			@Override
			public void onSuccess(List<T> objects) {
				
				// The list is cached before the caller is told; without a bound database saveAll
				// throws, and the caller's onSuccess is then not reached.
				saveAll(objects);
				
				callback.onSuccess(objects);
			}

			@Override
			public void onError(Throwable t) {
				t.printStackTrace();
				callback.onError(t);
			}
		});
	}
	
	public void saveAll(List<T> objects) {
		
		if (snappyDatabase == null) {
			throw new IllegalStateException("SnappyDB for local persistence is not set. Set this from the proper context with the proper lifecycle!");
		}
		
		// One entry per class holds the whole list and is overwritten by each call, for example
		// "Note_all".
		final String key = String.format("%s_all", getClassName());
		
		try {
			ArrayList<HashMap<String,Object>> all = new ArrayList<HashMap<String,Object>>();
			for(T obj : objects) {
				Map<String, Object> properties = BeanUtil.getProperties(obj, true, true);
				
				HashMap<String, Object> store = new HashMap<String, Object>();
				store.put("modelProperties", (HashMap<String,Object>)properties);
				store.put("creationParameters", (HashMap<String,Object>)obj.getCreationParameters());
				store.put("overflow", (HashMap<String,Object>)obj.overflow);
				
				all.add(store);
			}
			
			// The list becomes an array because fetchCacheAll reads it back with getObjectArray.
			HashMap<String,Object>[] stores = new HashMap[all.size()];
			all.toArray(stores);
			
			synchronized(snappyDatabase) {
				snappyDatabase.put(key, stores);
			}
			
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
		
	}
	
	public void fetchCacheAll(final ListCallback<T> callback) {
		
		ArrayList<T> objects = new ArrayList<T>();
		final String key = String.format("%s_all", getClassName());

		try {
			HashMap<String,Object>[] stores = null;
			
			// Unlike save, an unbound database is not an error here: stores stays null and the
			// server is asked instead.
			if (snappyDatabase != null) {
				synchronized(snappyDatabase) {
					stores = snappyDatabase.getObjectArray(key, HashMap.class);
				}
			}
			
			if (stores == null) {
				findAll(callback);
				return;
			}
			
			for(HashMap<String,Object> store : stores) {
				
				// Rebuilding through the parent createObject avoids a save for every cached
				// object; the stored properties and overflow are then laid over it.
				T obj = super.createObject((Map<String,Object>)store.get("creationParameters"));
				BeanUtil.setProperties(obj, (Map<String,Object>)store.get("modelProperties"), true);
				obj.overflow = (Map<String,Object>)store.get("overflow");
				
				objects.add(obj);
			}
			
		} catch (SnappydbException e) {
			e.printStackTrace();
			
			// Cache read failed: fetch from the server on a new thread
			new Thread(new Runnable() {

				@Override
				public void run() {
					findAll(callback);
					
				}
				
			}).start();
			
			return;
		}
		
		// Reached only after a successful cache read; a stored empty array gives an empty list.
		callback.onSuccess(objects);
		
		
	}
	
	/**
	 * This method needs a bound database, because synchronizing on a null snappyDatabase throws
	 * NullPointerException.
	 */
	public T fetchCache(String id) {
		
		final String key = String.format("%s_%s", getClassName(), id);
		
		try {
			HashMap<String,Object> store = null;
			synchronized(snappyDatabase) {
				store = snappyDatabase.get(key, HashMap.class);
			}
			
			// A missing entry or a read exception both give null.
			if (store == null) {
				return null;
			}
			
			T obj = super.createObject((Map<String,Object>)store.get("creationParameters"));
			BeanUtil.setProperties(obj, (Map<String,Object>)store.get("modelProperties"), true);
			obj.overflow = (Map<String,Object>)store.get("overflow");
			
			return obj;
			
		} catch (SnappydbException e) {
			e.printStackTrace();
		} 
		
		return null;
	}
	
	
	
	
	public void destroy(String id) {
		
		final String key = String.format("%s_%s", getClassName(), id);
		
		synchronized(snappyDatabase) {
			try {
				// The existence check makes deleting an absent key a no-op.
				if (snappyDatabase.exists(key)) {
					snappyDatabase.del(key);
				}
			} catch (SnappydbException e) {
				e.printStackTrace();
			}
		}
		
	}

	public void destroy(T obj) {

		final String key = String.format("%s_%s", getClassName(), obj.getId());
		
		synchronized(snappyDatabase) {
			try {
				if (snappyDatabase.exists(key)) {
					snappyDatabase.del(key);
				}
			} catch (SnappydbException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * The global is set first, so repositories created later pick it up in their constructor;
	 * existing ones are updated in the loop.
	 */
	public static void bindPersistency(DB snappy) {
		synchronized(repositories) {
			globalSnappy = snappy;
			for (PersistedModelRepository<?> repo : repositories) {
				repo.setSnappyDatabase(snappy);
			}
		}
	}
	
	/**
	 * Afterwards save and saveAll throw, and fetchCacheAll goes to the server.
	 */
	public static void unbindPersistency(DB snappy) {
		synchronized(repositories) {
			for (PersistedModelRepository<?> repo : repositories) {
				repo.setSnappyDatabase(null);
			}
			globalSnappy = null;
		}
	}


}
