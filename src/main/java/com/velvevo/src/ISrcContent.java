package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectable;

/**
 * A container of the source tree, seen through its aspects.
 */
public interface ISrcContent extends ISrcAspectable {
}
