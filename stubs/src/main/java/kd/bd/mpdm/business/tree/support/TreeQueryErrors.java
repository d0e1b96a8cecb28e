/*
 * Stand-in for the sibling module: the error codes of the tree query.
 */
package kd.bd.mpdm.business.tree.support;

import kd.bos.exception.ErrorCode;

public class TreeQueryErrors {

    /** A node that is its own ancestor; {0} names the record. */
    public static ErrorCode cyclicVerificationException() {
        return new ErrorCode("bd.mpdm.tree.cyclic", "Cyclic nesting found in {0}");
    }
}
