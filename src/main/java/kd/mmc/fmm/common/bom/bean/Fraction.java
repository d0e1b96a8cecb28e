/*
 * A quantity as numerator (mole) over denominator (done), as BOM and formula rows keep it.
 */
package kd.mmc.fmm.common.bom.bean;

import java.math.BigDecimal;

public class Fraction {

    private final BigDecimal mole;

    private final BigDecimal done;

    public Fraction(BigDecimal mole, BigDecimal done) {
        this.mole = mole;
        this.done = done;
    }

    /**
     * 分子
     */
    public BigDecimal getMole() {
        return mole;
    }

    /**
     * 分母
     */
    public BigDecimal getDone() {
        return done;
    }
}
