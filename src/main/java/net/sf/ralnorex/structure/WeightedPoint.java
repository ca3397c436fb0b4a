/*
 * Four-double tuple whose components classes in this package can overwrite through set.
 */
package net.sf.ralnorex.structure;

import net.sf.ralnorex.tuples.Double4;

class WeightedPoint extends Double4 {

	WeightedPoint(Double4 value) {
		super(value);
	}
	
	@Override
	protected void set(Double4 value) {
		super.set(value);
	}
}
