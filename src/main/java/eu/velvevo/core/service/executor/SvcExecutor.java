/*
 * Executor service holding an executor, a job storage and job definitions keyed by code. The
 * setters fill it, and the getters answer what was set, or null. JobDef only carries values;
 * nothing shown here reads them.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.service.SvcBase;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The executor service: an executor, a job storage and the definitions of the jobs it may run.
 */
public class SvcExecutor extends SvcBase {
  protected IExecutor.IExecutorInternal fExecutor;
  protected IJobStorage fJobStorage;
  /**
   * Definitions keep insertion order; a second definition with the same code replaces the first
   * and takes over its position.
   */
  protected final Map<String, JobDef> fJobDefs = new LinkedHashMap<>();

  public void setExecutor(IExecutor.IExecutorInternal pExecutor) {
    fExecutor = pExecutor;
  }

  public IExecutor.IExecutorInternal getExecutor() {
    return fExecutor;
  }

  public void setJobStorage(IJobStorage pJobStorage) {
    fJobStorage = pJobStorage;
  }

  public IJobStorage getJobStorage() {
    return fJobStorage;
  }

  public void addJobDef(JobDef pJobDef) {
    // A JobDef whose code is null is stored under the null key, which this map accepts.
    fJobDefs.put(pJobDef.getCode(), pJobDef);
  }

  public JobDef getJobDef(String pCode) {
    return fJobDefs.get(pCode);
  }

  /** A kind of job: its class, the permission to run it, its options and static properties. */
  public static class JobDef {
    protected String fCode;
    protected Class<?> fJobClass;
    protected IPermission fPerm;
    protected Map<String, Object> fExecOptions;
    protected Map<String, Object> fStaticProps;

    public String getCode() { return fCode; }

    public void setCode(String pCode) { fCode = pCode; }

    public Class<?> getJobClass() { return fJobClass; }

    public void setJobClass(Class<?> pJobClass) { fJobClass = pJobClass; }

    public IPermission getPerm() { return fPerm; }

    public void setPerm(IPermission pPerm) { fPerm = pPerm; }

    public Map<String, Object> getExecOptions() { return fExecOptions; }

    public void setExecOptions(Map<String, Object> pExecOptions) { fExecOptions = pExecOptions; }

    public Map<String, Object> getStaticProps() { return fStaticProps; }

    public void setStaticProps(Map<String, Object> pStaticProps) { fStaticProps = pStaticProps; }

    /**
     * The map is created only on first need, so later callers share and fill the same map;
     * getStaticProps alone may still answer null.
     */
    public Map<String, Object> getOrCreateStaticProps() {
      if (fStaticProps == null) fStaticProps = new HashMap<>();
      return fStaticProps;
    }
  }
}
