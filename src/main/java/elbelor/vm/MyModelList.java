package elbelor.vm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Class MyModelList
 */
public abstract class MyModelList<T> implements IMyModels<T> {

	/**
	 * getAll hands out this live list; callers iterating it must synchronize on it. setAll wraps
	 * the caller's list, without copying it, in a synchronized list.
	 */
	protected List<T> ts = Collections.synchronizedList(new ArrayList<>());

	@Override
	public abstract T get(String key);

	@Override
	public abstract void del(String key);

	@Override
	public synchronized List<T> getAll() {
		return ts;
	}

	@Override
	public synchronized void setAll(List<T> ts) {
		this.ts = Collections.synchronizedList(ts);
	}

	@Override
	public synchronized void add(T t) {
		ts.add(t);
	}

	@Override
	public synchronized void delAll() {
		ts.clear();
	}

	@Override
	public synchronized int cnt() {
		return ts.size();
	}
}
