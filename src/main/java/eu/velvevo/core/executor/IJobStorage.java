package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.universe.IUniverse;

import org.xml.sax.Attributes;

/**
 * Keeps the jobs of an executor service.
 */
public interface IJobStorage {
  /** Reads its configuration element; returns a handler for the element's children, or null. */
  IFragmentSaxHandler initFromXml(IUniverse pUniverse, IDataResolver pDataResolver, Object pContext, Attributes pAtts) throws Exception;
}
