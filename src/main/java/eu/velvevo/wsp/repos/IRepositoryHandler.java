package eu.velvevo.wsp.repos;

/**
 * A service that holds a repository.
 */
public interface IRepositoryHandler {

  IRepository getRepository();
}
