package com.dranotia.util;

import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A sorted linked list.  add(Object) and addAll(Collection) insert in sorted order;
 * the positional add methods, addFirst, addLast and set throw an unsupported
 * operation exception, and clone clones for this subclass rather than LinkedList.
 */
public class SortedLinkedList extends LinkedList
{
    public SortedLinkedList()
    {
        this(true);
    }

    public SortedLinkedList(boolean ascending)
    {
        _ascending = ascending;
    }

    public void add(int index, Object element)
    {
        throw new UnsupportedOperationException();
    }

    public boolean add(Object o)
    {
        int index = 0;

        // Ordering uses toString of each element, so null elements throw here and elements with
        // equal text keep insertion order.
        if ((size() == 0) || (compare(o.toString(), ((getFirst().toString())), _ascending) < 0))
        {
            //Place the new Object at the front.
            index = 0;
        }
        else if (compare(o.toString(), (getLast().toString()), _ascending) >= 0)
        {
            //Place the new Object at the end.
            index = size();
        }
        else
        {
            //we can't put the new Object at the beginning or end,
            //start the recursive search.
            index = compare(o, 0, size()-1);
        }


        super.add(index, o);

        return true;
    }

    public boolean addAll(int index, Collection collection)
    {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection collection)
    {
        Iterator itr = collection.iterator();

        while (itr.hasNext())
        {
            add(itr.next());
        }

        // Returns true for any non-empty collection, since every add succeeds.
        return (collection.size() > 0);
    }

    public void addFirst(Object o)
    {
        throw new UnsupportedOperationException();
    }

    public void addLast(Object o)
    {
        throw new UnsupportedOperationException();
    }

    public Object clone()
    {
        // Rebuilt by re-adding each element, so the clone is sorted by the current toString
        // values.
        SortedLinkedList result = new SortedLinkedList(_ascending);

        Iterator itr = iterator();

        while(itr.hasNext())
        {
            result.add(itr.next());
        }

        return result;
    }

    public Object set(int index, Object element)
    {
        throw new UnsupportedOperationException();
    }


    private int compare(Object o, int index1, int index2)
    {
        int result = 0;
        // Binary search kept so that index1 sorts before o and index2 does not; e.g. with bounds 0
        // and 4 it tests 2, then closes to an adjacent pair.
        int index = (index2+index1)/2;

        //when the two indices are adjacent, the new element
        //belongs at the second one.
        if (index2-index1 == 1)
        {
            result = index2;
        }

        //compare the new element to the element at index
        else if ( compare(o.toString(), get(index).toString(), _ascending)  < 0)
        {
            //that is, its less than, look before this index.
            result = compare(o, index1, index);
        }
        else
        {
            //its greater, look after this index.
            result = compare(o, index, index2);
        }
        return result;
    }

    /**
     * Compares the text before the first digit of s1 by collator, then the numbers by value, so
     * "a9" sorts before "a10".
     */
    public static int compare(String s1, String s2, boolean ascending)
    {
        boolean found = false;
        int result = 0;
        int len = s1.length();

        String temp1 = s1;
        String temp2 = s2;

        int count = 0;

        for (int i = 0; i < len; i++)
        {
            if (Character.isDigit(s1.charAt(i)))
            {
                found = true;
                count = i;
                break;
            }
        }

        // The numeric branch runs only when s2 also has a digit at the same position as s1's first
        // digit.
        if ( found  && (s2.length() > count) && Character.isDigit(s2.charAt(count))) //found a digit.
        {
               result = _collator.compare(s1.substring(0, count),s2.substring(0, count));

                if (result == 0)
                {
                    int i = count;
                    char c = s1.charAt(i);
                    // Number scans stop after at most 9 characters, 8 digits after the first, so
                    // the parsed value always fits an int.
                    for (i = count+1; i < s1.length() && (i - count)<9; i++)
                    {
                        c = s1.charAt(i);
                        if (!Character.isDigit(c))
                        {
                            break;
                        }
                    }

                    //if the number runs into a letter, fall back to a plain collator compare.
                    if (Character.isLetter(c))
                    {
                        if (ascending)
                        {
                            result = _collator.compare(s1, s2);
                        }
                        else
                        {
                            result = _collator.compare(s1, s2) * (-1);
                        }
                    }
                    else
                    {
                        //Now we'll have to get the entire number...
                        char c1 = s1.charAt(count);
                        int index1 = count+1;
                        for (index1 = count+1; index1 < s1.length() && (index1 - count)<9; index1++)
                        {
                            //possibly a multi-digit number.
                            c1 = s1.charAt(index1);
                            if (Character.isDigit(c1))
                            {
                                continue;
                            }

                            //the number is over.
                            break;
                        }


                        c = s2.charAt(count);
                        int index2 = count+1;
                        for (index2 = count+1; index2 < s2.length() && (index2 - count)<9; index2++)
                        {
                            //possibly a multi-digit number.
                            c = s2.charAt(index2);
                            if (Character.isDigit(c))
                            {
                                continue;
                            }

                            //the number is over.
                            break;
                        }

                        //the number in s2 runs into a letter, fall back to a plain collator compare.
                        if (Character.isLetter(c))
                        {
                            return _collator.compare(s1, s2) * (ascending ? 1 : -1);
                        }


                        // With 9 digits or more only the first 9 are taken; the rest is compared
                        // in the recursive tail call.
                        int num1 = Integer.parseInt(s1.substring(count,index1));
                        int num2 = Integer.parseInt(s2.substring(count,index2));

                        //the stub before the digit is the same...
                        result = num1 - num2;

                        if (result == 0)
                        {
                            if (s1.length() > index1)
                            {
                                temp1 = s1.substring(index1,s1.length());
                            }
                            else
                            {
                                temp1 = "";
                            }

                            if (s2.length() > index2)
                            {
                                temp2 = s2.substring(index2,s2.length());
                            }
                            else
                            {
                                temp2 = "";
                            }
                            // The tail is always compared ascending and then negated once for
                            // descending, so the sign is not flipped twice.
                            result = compare(temp1,temp2,true);
                            if (ascending)
                            {
                                return result;
                            }
                            else {result *= -1;}

                        }
                        else
                        {
                            if (ascending)
                            {
                                return result;
                            }
                            else {result *= -1;}
                        }


                    }
                }
                else
                {
                    //the prefixes before the number differ.
                    if (ascending)
                    {
                        return result;
                    }
                    else {result *= -1;}
                }


        }
        else
        {
            //no common numeric part: plain collator compare.
            if (ascending)
            {
                result = _collator.compare(s1, s2);
            }
            else
            {
                result = _collator.compare(s1, s2) * (-1);
            }

        }

        return result;
    }

    /**
     * Collator
     */
    static Collator _collator = Collator.getInstance();
    /**
     * true if we are ascending the list.
     */
    boolean _ascending;



}
