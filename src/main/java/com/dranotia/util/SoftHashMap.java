package com.dranotia.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Hash table based implementation of the Map interface, with
 * <em>soft keys</em>.  An entry in a SoftHashMap will automatically be removed
 * when the garbage collector clears its key.  More precisely, the presence
 * of a mapping for a given key will not prevent the key from being discarded
 * by the garbage collector, that is, made finalizable, finalized, and then
 * reclaimed.  When a key has been discarded its entry is effectively
 * removed from the map, so this class behaves somewhat differently from
 * other Map implementations.
 *
 * <p> Both null values and the null key are supported. This class has
 * performance characteristics similar to those of the HashMap class, and
 * has the same efficiency parameters of <em>initial capacity</em> and
 * <em>load factor</em>.
 *
 * <p> As with most collection classes, this class is not synchronized.
 * A synchronized SoftHashMap may be constructed using the
 * <code>Collections.synchronizedMap</code> method.
 *
 * <p> Like the java.util.HashMap class, it is possible for two objects to be
 * stored in this table if the have the same hashCode() method, this class will
 * as well attempt to determine that the key used was the correct key by using the
 * <code>equals</code> method for the keys stored in this.
 *
 * @see     java.lang.ref.SoftReference
 * @see     java.util.HashMap
 */

public class SoftHashMap extends AbstractMap
{
    Map _hashMap;  //internal map.

    ReferenceQueue _queue = new ReferenceQueue(); //internal queue for garbage collected keys/

    Set _entrySet = null; //cached map entry set.

    /**
     * Constructs a new, empty SoftHashMap having the given initial
     * capacity and the given load factor
     *
     * @param  initialCapacity the initial capacity
     * @param  loadFactor the
     * load factor of the underlying HashMap
     *
     * @throws IllegalArgumentException If the initial capacity is negative
     * or the load factor is nonpositive.
     */
    public SoftHashMap(int initialCapacity, float loadFactor)
    {
        _hashMap = new java.util.HashMap(initialCapacity, loadFactor);
    }

    /**
     * Constructs a new, empty SoftHashMap having the given initial
     * capacity.
     *
     * @param  initialCapacity the initial capacity
     *
     * @throws IllegalArgumentException If the initial capacity is negative.
     */
    public SoftHashMap(int initialCapacity)
    {
        _hashMap = new java.util.HashMap(initialCapacity);
    }

    /**
     * Constructs a new, empty SoftHashMap having the default
     * capacity.
     *
     */
    public SoftHashMap()
    {
        _hashMap = new java.util.HashMap();
    }

    /**
     * Constructs a mapping with the same key-value mapping as the passed in map. First
     * we call the constructor with the size of the map and the default load factor.
     *
     * Then we call putAll(map) to populate the map with values from map.
     *
     * @param map the map to create this from.
     */
    public SoftHashMap(Map map)
    {
        // Initialize with at least as many buckets to prevent rehashing.
        this(Math.max(2 * map.size(), 11), 0.75f);
        // putAll goes through put, so every copied key is registered with the queue.
        putAll(map);
    }

    /**
     * This function clears the map of all values stored.
     */
    public void clear()
    {
        processQueue();  // throw out garbage collected values first

        _hashMap.clear();
    }

    /**
     * This checks to see if a value for the key is present in this.
     *
     * @param   key   possible key
     * @return      true if the key exists in this with a non null reference, false otherwize.
     */
    public boolean containsKey(Object key)
    {
        // A null key maps to a null SoftKey, which is the HashMap's own null key, so null keys
        // work without a referent.
        return _hashMap.containsKey (SoftKey.create(key));
    }

    /**
     * Returns a view of the entry mappings in this map.
     * For detailed description, see Map.entrySet();
     *
     * @return the set view of the entry mapping.
     *
     * @see Map#entrySet()
     * @see Map.Entry
     */

    public Set entrySet() {
        if (_entrySet == null)
            _entrySet = new EntrySet(this);
            return _entrySet;
    }

    /**
     * Calls the get method for the internal Equals Hash Map.  First a SoftKey for an
     * equivalent object is created, then this is used for the get method call.
     *
     * @param key the key used to look for an Object already in this
     * @return the Object in this if the key exists in this and its value is not null,
     * return null otherwise
     */
    public Object get(Object key) {
        // The probe key is not registered with the queue, so clearing it never removes a live
        // entry.
        return _hashMap.get(SoftKey.create(key));
    }

    /**
     * Returns true if the size of entry set is 0.
     *
     * @return boolean whether the size of entry set is 0.
     */
    public boolean isEmpty() {
	// Goes through the entry set so that entries whose key was cleared do not count.
	return entrySet().isEmpty();
     }

    /**
     * Calls the put method for the internal Equals Hash Map.  Calls Process queue to
     * remove any values that have been garbage collected, then creates a SoftKey
     * registered with the reference queue.  Lastly, it assigns the value to the SoftKey.
     *
     * @param key the key to used to put the Object value
     * @param value the value for the key
     * @return the old value of the key if one is present, null otherwise
     */
     public Object put(Object key, Object value) {
         processQueue(); // throw out garbage collected values first
         // Only keys stored through put are registered with _queue, so only they are purged by
         // processQueue.
         return _hashMap.put(SoftKey.create(key, _queue), value);
     }

    /**
     * Calls the remove method for the internal Equals Hash Map.  Objects are only removed
     * from _hashMap if they are garbage collected or if the key is explicitly removed
     * through a call to this method.
     *
     * @param key the key which is an equivalent SoftKey to the key being removed.
     * @return the Object that was removed if one was present, otherwise null
     */
    public Object remove(Object key) {
        processQueue(); // throw out garbage collected values first
        return _hashMap.remove(SoftKey.create(key));
    }

    /**
     * The size of the map.
     *
     * @return the size of the mapping returned as an int.
     */

    public int size() {
        // Counts by iterating and skipping cleared keys, so this is linear in the backing size and
        // not constant time.
        return entrySet().size();
    }

    /**
     * Throws out the keys that have been garbage collected from the hashing function.
     */
    private void processQueue()
    {
        SoftKey dead = null;

        //we loop through the garbage collected references.
        while ((dead = (SoftKey)_queue.poll()) != null)
        {
            //remove the key from _hashMap
            _hashMap.remove(dead);
        }
    }

/**
 * The entry class. This is a simplified class.
 */
  class Entry implements Map.Entry
  {
    /**
     * Create a new cache entry.
     */
    protected Entry(Map.Entry ent, Object key)
    {
      // Values are read and written through the backing entry, so setValue changes the map itself.
      _ent = ent;
      // The key is the referent taken out of the SoftKey, or null for the null key, so callers
      // never see SoftKey objects.
      _key = key;
    }

    /**
     * Test the equality of two cache entries
     */
    public boolean equals(Object ob)
    {
      if (!(ob instanceof Map.Entry)){
        return false;
      }
      Map.Entry me2 = (Map.Entry) ob;
      return (valEquals(_key, me2.getKey())) &&
          (valEquals(getValue(), me2.getValue()));
    }

    /**
     * Get the entry's key.
     *
     * @return  The entry's key.
     */
    public Object getKey() {
	return _key;
    }

    /**
     * Get the entry's value.
     *
     * @return  The entry's value.
     */
    public Object getValue() {
	return _ent.getValue();
    }

    /**
     * Hash the entry.
     *
     * @return The hashed value of the entry.
     */
    public int hashCode()
    {
      Object v;
      // Same formula as Map.Entry.hashCode, so these entries compare and hash like any other map
      // entry.
      return (_key == null ? 0 : _key.hashCode()) ^
	((v = getValue()) == null ? 0 : v.hashCode());
    }

    /**
     * Sets the value.
     *
     * @param  value  The new value.
     *
     * @return  The old value.
     */
    public Object setValue(Object value) {
        return _ent.setValue(value);
    }

    private boolean valEquals(Object lhs, Object rhs) {
        return (lhs == null ? rhs == null : lhs.equals(rhs));
    }

    /**
     * the backing entry of the internal map
     */
    Map.Entry _ent;
    Object _key;

  }




/**
 *
 * Represents the soft keys for the hashing function.  This is a Reference.
 */
static class SoftKey extends SoftReference
{

    /**
     * The hash of the stored referent object.
     */
    int _hash;

    /**
     * Returns true if the objects are equal.  I.E. if they are the same object
     * or if their referent objects are equal.
     *
     * @return true if the object and their referent objects are equivalent.
     */
    public boolean equals(Object o1)
    {
        if (this == o1)
        {
            return true;
        }

        if (!(o1 instanceof SoftKey))
        {
            return false;
        }

        boolean returnValue = false;

        Object t = this.get();
        Object u = ((SoftKey)o1).get();

        /* If either the referent objects are null, then the o1 is not
           the same object.
        */
        if ((t == null) || (u == null))
        {
            // A cleared key equals only itself; two cleared keys with the same hash never collide
            // into one entry.
            returnValue = false;
        }

        /* If the referent objects are the same objects then the keys must be
           the same as well.
        */
        else if (t == u)
        {
            returnValue = true;
        }

        else
        {
            /* both referents are present: compare them with equals. */
            returnValue = t.equals(u);
        }
        return returnValue;
    }

    /**
     * Returns the hash of the underlying key value.
     *
     * @return the hash code for the object.
     */
    public int hashCode()
    {
        // The hash is stored at creation because the referent may be cleared later and the bucket
        // must not move.
        return _hash;
    }

    /*
     * Creates a new SoftKey
     *
     * @return A SoftKey for this key.
     */
    static SoftKey create(Object key)
    {
        SoftKey retValue = null;
        if (key == null)
        {
            retValue = null;
        }
        else
        {
            retValue  = new SoftKey(key);
        }
        return retValue;
    }

    /*
     * Creates a new SoftKey
     *
     * @return A SoftKey for this key.
     */
    static SoftKey create(Object key, ReferenceQueue q)
    {
        SoftKey retValue = null;
        if (key == null)
        {
            retValue = null;
        }
        else
        {
            retValue  = new SoftKey(key, q);
        }
        return retValue;
    }

    /**
     * Constructor for SoftKey, it is private so that only the create() function can
     * be used.
     */
    private SoftKey (Object k)
    {
        super(k);
        // The key's hashCode must stay fixed while it is in the map, or lookups will miss.
        _hash = k.hashCode();
    }

    private SoftKey(Object k, ReferenceQueue q)
    {
        super(k, q);
        _hash = k.hashCode();
    }
}

/**
 * Entry set view backed by the internal map.
 */
static class EntrySet extends AbstractSet {

	EntrySet(SoftHashMap sm) {
	    _map = sm;
	    _hashEntrySet = _map._hashMap.entrySet();
	}

	public Iterator iterator() {
	    return new Iterator()
        {
            // Iterates the raw backing map, so cleared keys still in it are skipped here and not
            // purged.
            Iterator _hashIterator = _hashEntrySet.iterator();
            Entry _next = null;


            public boolean hasNext() {
                if (_next != null)
                    return true;
                while (_hashIterator.hasNext()) {
                  Map.Entry ent = (Map.Entry)_hashIterator.next();
                  SoftKey sk = (SoftKey) ent.getKey();
                  Object k = null;

                  //skip entries whose key has been cleared by the garbage collector
                  if ((sk != null) && ((k = sk.get()) == null))
                  {
                    continue;
                  }
                  // A null SoftKey, the null key, passes through with k left null.
                  _next = _map.new Entry(ent, k);
                  return true;
                }
                return false;
	   	}
            public Object next() {
                // hasNext caches the next live entry in _next; calling next without hasNext
                // fetches it first.
                if ((_next == null) && !hasNext())
                    throw new NoSuchElementException();
                Entry e = _next;
                _next = null;
                return e;
            }


            public void remove() {
                // Removes the last backing entry read, which after a hasNext call may be further
                // on than the entry last returned by next.
                _hashIterator.remove();
            }
        };
    }

	public boolean isEmpty() {
	    return !(iterator().hasNext());
	}

	public int size() {
	    int j = 0;
	    for (Iterator i = iterator(); i.hasNext(); i.next()) j++;
	    return j;
	}

	public boolean remove(Object o) {
	    _map.processQueue();
	    if (!(o instanceof Map.Entry))
		    return false;
	    Map.Entry e = (Map.Entry)o;
	    Object ev = e.getValue();
            // Built without the queue, as a lookup key only.
            SoftKey sk = SoftKey.create(e.getKey());
	    Object hev = _map._hashMap.get(sk);

        boolean remove = false;

        if (hev != null)
        {
            remove = hev.equals(ev);
        }
        else
        {
            //a null stored value matches only a null value whose key is really in the map
            if ( ev == null && _map._hashMap.containsKey(sk)) {
                remove = true;
            }

        }
        if (remove){
            _map._hashMap.remove(sk);
            return true;
        } else {
            return false;
	    }
    }

    /**
     * Computed from the backing entries.
     *
     */
	public int hashCode() {
        int j = 0;
        for (Iterator i = _hashEntrySet.iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            SoftKey sk = (SoftKey) e.getKey();
            //skip the entry of the null key
            if (sk == null)
            {
                continue;
            }
            Object v;
            // Uses the SoftKey's stored hash, so entries with cleared keys still add to the sum
            // here, unlike size and iterator.
            j += sk.hashCode() ^ ((v = e.getValue()) == null ? 0 : v.hashCode());
        }
        return j;
	}
  /**
     * The hashEntrySet that is backed by _map
     *
     */
     Set _hashEntrySet;

        /**
         * The map the is backing this entrySet.
         */
        final SoftHashMap _map;
}

}
