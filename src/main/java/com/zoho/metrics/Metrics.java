package com.zoho.metrics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * 
 * Designed for performance counters.
 * <p>
 * <b>Concurrency</b>: fully concurrently accessible.
 * 
 * <p>
 * One new Metrics instance must be created for every collection of metrics. One instance holds all values for each E.
 * 
 * All values of one instance are kept in a single AtomicIntegerArray, indexed by enum ordinal.
 * 
 *
 * @param <E> The enum type, for which metrics are collected
 */
public class Metrics<E extends Enum> {
	
	private E[] values;
	
	/**
	 * Volatile so the array swapped in by reset() is seen by other threads; an update racing with
	 * reset() may land in the discarded array and be lost.
	 */
	private volatile AtomicIntegerArray array;
	
	/**
	 * To create Metrics, user must specify enum class.
	 * <p>
	 * Once created, one instance can hold exactly one metric value per enum value.
	 *  
	 * 
	 * @param enumClass An enum class representing metric collection
	 */
	public Metrics(Class<E> enumClass) {
		values= enumClass.getEnumConstants();
		// values must be set first, since the array length is taken from it.
		reset();
	}
	
	
	/**
	 * Increments a value by one.
	 * 
	 * @param e An element
	 */
	public void inc(E e) {
		int index=e.ordinal();
		array.incrementAndGet(index);
	}
	
	
	/**
	 * Increments a value by given amount
	 * @param e
	 * @param inc
	 */
	public void inc(final E e,final int inc) {
		int index=e.ordinal();
		// A negative inc decrements. Totals past Integer.MAX_VALUE wrap around to negative.
		array.getAndAdd(index,inc);
	}
	
	/**
	 * Overrides existing value into new value
	 * 
	 * @param e
	 * @param value
	 */
	public void set(final E e, final int value) {
		int index=e.ordinal();
		array.set(index, value);
	}
	
	/**
	 * Overrides existing value and returns old value.
	 * 
	 * @param e
	 * @param value
	 */
	public int getAndSet(final E e, final int value) {
		int index=e.ordinal();
		return array.getAndSet(index, value);
	}
	
	/**
	 * 
	 * @param e The enum 
	 * @return The current number value
	 */
	public int get(E e) {
		
		int index=e.ordinal();
		return array.get(index);
		
	}
	
	/** After this reset method is called all internal numbers will decouple from this Metric instance.
	 * 
	 * However, if user is holding some numbers and then reset() is called (even in another thread), these numbers will stay.
	 * 
	 */
	public void reset() {
		array=new AtomicIntegerArray(values.length);
	}
	
	/**
	 * 
	 * @return All numbers, sorted by enum elements
	 */
	public Map<E,Integer> getNumbers(){
		Map<E, Integer> map=new TreeMap<>();
		for(E e:values) {
			// Each get() reads separately, so the map is not an atomic snapshot; a concurrent
			// reset() can mix old and new values.
			map.put(e, get(e));
		}
		return map;
	}
}
