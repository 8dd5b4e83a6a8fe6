package com.velvevo.m.co.donnee;

import java.nio.file.Path;

/**
 * Resolves the data that a configuration refers to: paths relative to the configuration file.
 */
public interface IDataResolver {

  Path resolvePath(String pPath);
}
