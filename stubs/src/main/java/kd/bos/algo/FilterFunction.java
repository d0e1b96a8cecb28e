/*
 * Stand-in for the host platform: keeps the rows of a data set it holds for.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface FilterFunction extends Serializable {
    boolean test(Row row);
}
