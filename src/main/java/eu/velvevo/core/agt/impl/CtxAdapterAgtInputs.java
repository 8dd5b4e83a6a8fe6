package eu.velvevo.core.agt.impl;

import java.util.HashMap;

/**
 * The input values given to the agents of a context, by key.
 */
public class CtxAdapterAgtInputs extends HashMap<String, Object> {
}
