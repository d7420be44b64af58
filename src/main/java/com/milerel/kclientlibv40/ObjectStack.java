package com.milerel.kclientlibv40;

/**
 * Doubly linked stack. top is the most recent push, and each node's prev points toward bottom.
 */
public class ObjectStack 
{
	int size=0;
	ListNode bottom=null;
	ListNode top=null;
	
	boolean isEmpty()
	{
		return size == 0;
	}
	
	/**
	 * Copies the top value into cell. Returns false, leaving cell unchanged, when empty.
	 */
	boolean pop(Cell cell)
	{
	  // popping an empty stack just fails
	    if(size==0)
	    {
	      return false;
	    }
	    // Else copy the data to the given place
	    cell.value = top.value;
	    if(size==1)
	    {
	      bottom = null;
	      top = null;
	      --size;
	      return true;
	    }
	    else
	    {
	    	top.prev.next = null;
	    	top = top.prev;
	    	--size;
	    	return true;
	    }
	}
	
	boolean push(StackItem item)
	{
	  // create the new item
	  ListNode node = new ListNode();
	  // copy the data to the new item
	  node.value = item;
	  
	  // setup pointers
	  node.next = null;
	  node.prev = null;
	  if(bottom==null)
	  {
	    bottom = node;
	    top = node;
	  }
	  else
	  {
		  top.next = node;
		  node.prev = top;
		  top = node;
	  }
	  ++size;
	  return true;
	}
	
	boolean peek(Cell cell)
	{
		return peekAt(cell,0);
	}
	
	// pass in the location, as a zero based number, from the top,
	// to peek at - 0 is the top number
	boolean peekAt(Cell cell, int depth)
	{
	    // A negative depth passes this check and skips the walk, so it reads the top like depth 0.
	    if(size==0 || (size-1)<depth)
	    {
	      return false;
	    }
	    // copy the data to the given space
	    ListNode node = top;
	    while(depth-->0)
	    {
	      node = node.prev;
	    }
	    cell.value = node.value;
	    return true;
	}

}
