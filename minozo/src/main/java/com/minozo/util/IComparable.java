package com.minozo.util;

/**
 * Comparison interface for classes requiring comparisons.
 */
public interface IComparable {

	/**
	 * Compare two variables to determine equality.
	 * @param one first variable
	 * @param two second variable
	 * @return <b>-1</b> if variable <i>one</i> is less than variable
	 * <i>two</i>,<br>
	 * <b> 0 </b> if variables <i>one</i> and <i>two</i> are equal<br>
	 * <b>+1</b> if variable <i>one</i> is greater than variable<i> two</i>
	 */
	public abstract int compare(Object one, Object two);

}
