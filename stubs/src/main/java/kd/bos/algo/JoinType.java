/*
 * Stand-in for the host platform: the kind of a join.
 */
package kd.bos.algo;

public enum JoinType {
    INNER
}
