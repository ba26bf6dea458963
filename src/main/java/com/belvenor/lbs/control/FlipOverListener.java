/*
 * Callback contract: implementers supply one method taking and returning nothing.
 */
package com.belvenor.lbs.control;

public interface FlipOverListener {
	public void flipOver();
}
