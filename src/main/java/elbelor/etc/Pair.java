/*
 * Both values can be replaced at once with set(). With no equals or hashCode of its own, a Pair
 * compares by identity.
 */
package elbelor.etc;

/**
 * Mutable holder of two values (key and value).
 */
public class Pair<K, V> {
    private K k;
    private V v;

    public Pair() {}
    public Pair(K k, V v) {
        this.k = k;
        this.v = v;
    }

    public K getK() { return k; }
    public V getV() { return v; }
    public void setK(K k) { this.k = k; }
    public void setV(V v) { this.v = v; }
    public void set(K k, V v) {
        this.k = k;
        this.v = v;
    }
}
