/*
 * Checked exception thrown when the router host fails the reachability check.
 */
package me.dsa.tl_mr3020.http;

public class NotReachableException extends Exception {

	public NotReachableException(String detailMessage) {
		super(detailMessage);
	}
}
