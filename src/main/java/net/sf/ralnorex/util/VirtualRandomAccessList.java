package net.sf.ralnorex.util;

import java.util.AbstractList;
import java.util.RandomAccess;
import java.util.function.IntFunction;

/**
 * The Class VirtualRandomAccessList.
 */
public class VirtualRandomAccessList<E> extends AbstractList<E> implements RandomAccess 
{
	
	/** The size. */
	private final int size;
	
	/** The mapper. */
	private final IntFunction<E> mapper;
	
	/**
	 * Instantiates a new virtual random access list.
	 *
	 * @param size the size
	 * @param mapper the mapper
	 */
	public VirtualRandomAccessList(int size, IntFunction<E> mapper)
	{
		this.size = size;
		this.mapper = mapper;
	}

	@Override
	public E get(int index)
	{
		// Elements are computed on every call and never stored; the index goes to mapper without a
		// bounds check here.
		return mapper.apply(index);
	}

	@Override
	public int size()
	{
		// The size is fixed at construction, whatever the mapper accepts.
		return size;
	}		
}
