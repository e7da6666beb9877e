package elbelor.mod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.vm.IMyModels;

/**
 * 각종 Model들을 가지고 있는 Map 클래스.
 * 
 * @param <T> T is one of ModelMap
 * @see IMyModels
 */
public abstract class MyModelMap<T> implements IMyModels<T> {

	/**
	 * key 로 Model 을 저장함
	 */
	protected Map<String, T> ts = Collections.synchronizedMap(new HashMap<>());
	
	@Override
	public abstract void add(T t);

	@Override
	public synchronized T get(String key) {
		return ts.get(key);
	}

	@Override
	synchronized public void del(String key) {
		ts.remove(key);
	}

	/**
	 * Each call returns a new copy, so editing the list does not touch ts. The order follows
	 * HashMap iteration.
	 */
	@Override
	public synchronized List<T> getAll() {
		return new ArrayList<>(ts.values());
	}

	@Override
	public abstract void setAll(List<T> od_list);

	@Override
	synchronized public void delAll() {
		ts.clear();
	}

	/**
	 * This does not lock this object, but ts is a synchronized map, so size() still reads under
	 * the map's own lock.
	 */
	@Override
	public int cnt() {
		return ts.size();
	}
}
