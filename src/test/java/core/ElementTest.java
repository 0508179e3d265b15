/*
 * Tests the element tree: add picks an element type by the value's kind; children are found by
 * name, index or dotted path; lists renumber after inserts and removals; iterators keep working
 * when the map changes; clones are deep; equality compares values and survives serialization; and
 * conversions either succeed or throw. sample() builds a new fixture for each test, so one test's
 * changes never reach another.
 */
package core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ElementTest {
   /**
    * Four top-level children; "ids" is the list ["a", {x: 1L}], so "ids.1.x" reaches the long 1.
    */
   private static MapElem sample() {
      return new MapElem().add("name", "lobby").add("count", 3).add("on", true)
            .add("ids", new ListElem().add("a").add(new MapElem().add("x", 1L)));
   }

   @Test
   void addWrapsValuesByKindAndChains() {
      MapElem m = sample();
      assertTrue(m.getChild("name") instanceof StringElem);
      assertTrue(m.getChild("count") instanceof IntegerElem);
      assertSame(BooleanElem.TRUE, m.getChild("on"));
      // A long is wrapped as NumberElem, while the int 3 at "count" became an IntegerElem.
      assertTrue(m.getChild("ids.1.x") instanceof NumberElem);
      Hashtable table = new Hashtable();
      // A value of no special kind is wrapped as is: objectValue returns the same Hashtable
      // instance.
      assertSame(table, new MapElem().add("t", table).getChild("t").objectValue());
      // The cast to Object selects the general add overload, and null becomes the shared NullElem
      // instance.
      assertSame(NullElem.getInstance(), new ListElem().add((Object)null).getChild(0));
      assertEquals("count", m.getChild("count").getName());
   }

   @Test
   void childrenByNameIndexAndPath() {
      MapElem m = sample();
      // A list child can also be found by its index written as a string.
      assertEquals("a", m.getChild("ids").getChild("0").stringValue());
      assertEquals(1, m.getChild("ids.1.x").intValue());
      // A dotted path given to addChild is expected to be reachable through the same path in
      // getChild.
      m.addChild("general.password", new StringElem("literal"));
      assertEquals("literal", m.getChild("general.password").stringValue());
      assertTrue(m.hasChild("ids.1"));
      // The list "ids" has only indexes 0 and 1.
      assertFalse(m.hasChild("ids.2"));
      assertThrows(NoSuchElementException.class, () -> m.getChild("missing"));
      assertThrows(NoSuchElementException.class, () -> m.getChild("ids").getChild(5));
      // A string leaf refuses child queries with an exception instead of answering false.
      assertThrows(NotSupportedException.class, () -> m.getChild("name").hasChild("x"));
   }

   @Test
   void replaceInsertAndRemove() {
      MapElem m = sample();
      m.addChild("name", new StringElem("hall"));
      // Adding an existing name replaces that child in place, so the count stays 4.
      assertEquals(4, m.getNumChildren());
      assertEquals("hall", m.getChild("name").stringValue());
      ListElem l = new ListElem().add("a").add("c");
      l.addChild(1, new StringElem("b"));
      l.removeChild(0);
      // Inserting "b" into ["a", "c"] at 1 gives ["a", "b", "c"], and removing index 0 leaves
      // ["b", "c"].
      assertEquals(new ListElem().add("b").add("c"), l);
      // After the removal, "c" is renamed from "2" to "1".
      assertEquals("1", l.getChild(1).getName());
      m.removeChild("ids");
      // Removing a name that is no longer present throws instead of being ignored.
      assertThrows(NoSuchElementException.class, () -> m.removeChild("ids"));
   }

   @Test
   void iteratorPeeksNamesAndSurvivesChanges() {
      MapElem m = sample();
      ElementIterator it = m.iterator();
      assertEquals("name", it.nextName());
      // nextName only peeks and does not advance, so asking twice gives the same name.
      assertEquals("name", it.nextName());
      assertEquals("lobby", it.next().stringValue());
      m.removeChild("count");
      // "count" is still reported after its removal from the map, so the iterator keeps the
      // children it started with.
      assertEquals("count", it.nextName());
      // These three calls return count, on and ids, which uses up the four children.
      it.next();
      it.next();
      it.next();
      assertFalse(it.hasNext());
      assertThrows(NoSuchElementException.class, it::next);
   }

   @Test
   void cloneIsDeepAndEqualityByValue() throws Exception {
      MapElem m = sample();
      MapElem copy = (MapElem)m.clone();
      assertEquals(m, copy);
      assertEquals(m.hashCode(), copy.hashCode());
      ((MapElem)copy.getChild("ids.1")).add("x", 2);
      // Changing x in the copy leaves the original at 1, so the nested map was copied rather than
      // shared.
      assertEquals(1, m.getChild("ids.1.x").intValue());
      assertNotEquals(m, copy);
      assertTrue(new ListElem().add(1).isDataEqual(new ListElem().add(1)));
      // An IntegerElem and a StringElem with the same text are expected to be unequal.
      assertNotEquals(new IntegerElem(1), new StringElem("1"));
      // ObjectElem equality compares the contents of byte arrays, not the array references.
      assertEquals(new ObjectElem(new byte[] {1}), new ObjectElem(new byte[] {1}));

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new ObjectOutputStream(bytes).writeObject(m);
      MapElem read = (MapElem)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
      assertEquals(m, read);
      // Deserialization gives back the BooleanElem.TRUE singleton, so identity checks still hold
      // after reading.
      assertSame(BooleanElem.TRUE, read.getChild("on"));
   }

   @Test
   void valuesConvertOrRefuse() {
      // The leading space is tolerated when the string is read as an int.
      assertEquals(42, new StringElem(" 42").intValue());
      assertEquals("7", new IntegerElem(7).stringValue());
      assertEquals(new java.math.BigInteger("5000000000"), new NumberElem(5000000000L).bigIntegerValue());
      assertTrue(BooleanElem.valueOf("true").booleanValue());
      assertThrows(NotSupportedException.class, () -> new ListElem().stringValue());
      // NullElem converts to a null string rather than throwing.
      assertNull(NullElem.getInstance().stringValue());
   }
}
