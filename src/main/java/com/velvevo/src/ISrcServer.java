package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectable;

/**
 * A source of containers, reached by URI.
 */
public interface ISrcServer extends ISrcAspectable {

  ISrcContent findContentByUri(String pUri);
}
