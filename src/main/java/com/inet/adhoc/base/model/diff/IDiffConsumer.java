package com.inet.adhoc.base.model.diff;

import com.inet.adhoc.base.model.VO;

import java.util.List;

/**
 * An object that has to be told when VOs it may reference were removed.
 */
public interface IDiffConsumer
{
    /**
     * Removes what depends on the removed elements.
     *
     * @param removedElements the removed VOs
     * @return the VOs removed in turn, or null
     */
    List<VO> notifyRemoval( List<? extends VO> removedElements );
}
