/*
 * Keeps key-value pairs in memory, each valid for timeToLiveSeconds after it was put, with an
 * optional cap on the number of keys. A HashMap holds the values, and a queue orders the keys from
 * least to most recently put or read. Both get and put move a key to the tail of the queue, and
 * once the queue grows past cacheSize, put drops the head key from both structures. Expired
 * entries are removed only when get finds them.
 */
package com.elrarix.instamoji.other;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class MemoryCache<K,V> implements Serializable{	

	private static final long serialVersionUID = 1870653875564601040L;
	private HashMap<K, CacheValue> hashMap = new HashMap<K, CacheValue>();
	private Queue<K> queue = new LinkedList<K>();
	/**
	 * Null means no size limit; any other value must be at least 1.
	 */
	private Integer cacheSize = null; //The cache size
	private Integer timeToLiveSeconds;
	
	public MemoryCache(Integer cacheSize, Integer timeToLiveSeconds){
		if(cacheSize != null && cacheSize < 1){
			throw new IllegalArgumentException("'cacheSize' can not be less than 1.");
		}else if(timeToLiveSeconds == null || timeToLiveSeconds < 1){
			throw new IllegalArgumentException("'timeToLiveSeconds' must be no null and greater than 0.");
		}
		this.cacheSize = cacheSize;
		this.timeToLiveSeconds = timeToLiveSeconds;
	}
	
	public V get(K id){
		V retVal = null;
		
		CacheValue cacheValue = hashMap.get(id);
		if( cacheValue != null ){
			Date now = new Date();
			Date accessDate = cacheValue.getPutDate();
			long diff = now.getTime() - accessDate.getTime();
			// Age is measured in whole seconds from the put time, so reads never extend it. With a
			// 10 second TTL, an entry is still returned at 10.9 seconds and expires at 11.
			if( (diff/1000L) > timeToLiveSeconds){
				retVal = null;
				queue.remove(id);
				hashMap.remove(id);
			}else{
				retVal = cacheValue.getValue();
			}
		}
		
	    //Queue keeps the oldest key at head and the newest at tail for LRU eviction
		if(retVal != null){
			queue.remove(id);
			queue.add(id);
		}
		
		return retVal;
	}
	
	/**
	 * Putting a null value removes the key instead of storing it.
	 */
	public void put(K id, V value){
		if(value != null){
			hashMap.put(id, new CacheValue(value));
			queue.remove(id);
			queue.add(id);
		}else{
			queue.remove(id);
			hashMap.remove(id);
		}

		//Free element if we get cacheSize
		if(cacheSize != null){
			// Each put adds at most one key, so dropping one head key keeps the queue at or under
			// cacheSize.
			if(queue.size() > cacheSize && !queue.isEmpty()){
				K firstKey = queue.poll();
				hashMap.remove( firstKey );
			}
		}
	}
	
	public void clear(){
		for(CacheValue cacheValue : hashMap.values()){
			cacheValue.setValue(null);
		}
		hashMap.clear();
		queue.clear();
	}
	
	private class CacheValue implements Serializable{

		private static final long serialVersionUID = -4952141726548477944L;
		
		private V value = null;
		private Date accessDate = null;
		private Date putDate = null;
		
		public CacheValue(V value){
			setValue(value);
		}
		
		public V getValue() {
			accessDate = new Date();
			return value;
		}
		
		public void setValue(V value) {
			this.value = value;
			this.accessDate = new Date();
			this.putDate =  new Date();
		}

		public Date getAccessDate() {
			return accessDate;
		}
		

		public Date getPutDate() {
			return putDate;
		}
	}
}
