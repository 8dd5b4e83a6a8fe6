package eu.velvevo.core.service.userselfmgr;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * A step of a user self-management process (sign-in, account creation…). A step may hold branches
 * of child steps, named by the elements that wrap them in the configuration, which it runs when it
 * decides to.
 */
public class USMStepParent {

  /** Result when the account is unknown. */
  public static final String RESULT_accountNotFound = "accountNotFound";

  /** Result when the account is disabled. */
  public static final String RESULT_accountDisabled = "accountDisabled";

  protected SvcUserSelfMgr fSvc;

  protected final Map<String, List<USMStepParent>> fBranches = new LinkedHashMap<>();

  /** Reads the step's element. */
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fSvc = pSvc;
  }

  public void addChildStep(String pBranch, USMStepParent pStep) {
    fBranches.computeIfAbsent(pBranch, k -> new ArrayList<>()).add(pStep);
  }

  /** Runs the step; false stops the process. By default it runs the steps of the branch named null. */
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    return executeChildrenStep(null, pDialog);
  }

  /** Runs the steps of a branch in order, until one returns false; true when all passed. */
  public boolean executeChildrenStep(String pBranch, SvcUserSelfMgrDialog pDialog) {
    List<USMStepParent> vSteps = fBranches.get(pBranch);
    if (vSteps != null) {
      for (USMStepParent vStep : vSteps) {
        if (!vStep.execUserSelfMgrStep(pDialog)) {
          return false;
        }
      }
    }
    return true;
  }

  public boolean stopAccountNotFound(SvcUserSelfMgrDialog pDialog) {
    pDialog.setMainResult(RESULT_accountNotFound);
    return false;
  }

  public boolean stopAccountDisabled(SvcUserSelfMgrDialog pDialog, IUser pUser) {
    pDialog.setMainResult(RESULT_accountDisabled);
    return false;
  }
}
