/*
 * Keyed collection contract: lookup and removal by string key, plus replacing, adding, clearing
 * and counting the whole list.
 */
package elbelor.vm;

import java.util.List;

public interface IMyModels<T> {
	T get(String key);

	void del(String key);

	List<T> getAll();

	void setAll(List<T> ts);

	void add(T t);

	void delAll();

	int cnt();
}
