package com.inet.adhoc.base.model.diff;

import com.inet.adhoc.base.model.VO;

import java.util.List;

/**
 * An object that can tell which of its elements were removed compared with an older state.
 */
public interface IDiffCreator
{
    /**
     * @param oldState the older state of this object
     * @return the elements of the old state that are gone, or null
     */
    List<VO> getRemovedElements( VO oldState );
}
