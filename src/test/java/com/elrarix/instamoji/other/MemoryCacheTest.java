/*
 * Checks that MemoryCache drops the least recently read entry once past its size and drops entries
 * whose time to live has passed.
 */
package com.elrarix.instamoji.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MemoryCacheTest {

    @Test
    public void evictsTheLeastRecentlyUsedEntryPastItsSize() {
        MemoryCache<String, String> cache = new MemoryCache<String, String>(2, 60);
        cache.put("a", "A");
        cache.put("b", "B");
        // Reading "a" makes "b" the oldest, so adding "c" evicts "b" rather than "a".
        assertEquals("A", cache.get("a"));

        cache.put("c", "C");

        assertNull(cache.get("b"));
        assertEquals("A", cache.get("a"));
        assertEquals("C", cache.get("c"));
    }

    @Test
    public void expiresEntriesPastTheirTimeToLive() throws InterruptedException {
        MemoryCache<String, String> cache = new MemoryCache<String, String>(null, 1);
        cache.put("a", "A");
        assertEquals("A", cache.get("a"));

        // Waits 2.1 seconds, past the time to live of 1 given above.
        Thread.sleep(2100);

        assertNull(cache.get("a"));
    }
}
