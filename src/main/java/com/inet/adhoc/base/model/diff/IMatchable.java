package com.inet.adhoc.base.model.diff;

import com.inet.adhoc.base.model.VO;

/**
 * An object that can tell if another VO stands for the same thing, even if not all values are equal.
 */
public interface IMatchable
{
    /**
     * @param other the other VO
     * @return true if both stand for the same thing
     */
    boolean matches( VO other );
}
