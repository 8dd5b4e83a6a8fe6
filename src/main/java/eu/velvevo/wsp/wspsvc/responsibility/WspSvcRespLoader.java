/*
 * Builds a WspSvcResp from the SAX events of its configuration. The root element creates the
 * service, and resp elements add responsibilities with their limits. Each rule element creates an
 * action set with its triggers and preconditions, and the action elements inside it are added to
 * the most recent rule. A rule is registered with the service as soon as it starts; its actions
 * arrive afterwards through fRule.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import java.util.Arrays;

import org.xml.sax.Attributes;

/**
 * Loads the responsibilities service of a workspace:
 * <pre>&lt;wspSvc loader="…WspSvcRespLoader" code="responsibilities"&gt;
 *   &lt;resp code="author" min="1" max="-1"/&gt;           a responsibility and how many must hold it
 *   &lt;rule triggerOn="triggerOnUpdate" types="…" roles="…" perm="…" ifEmpty="…"&gt;   preconditions (space-separated lists)
 *     &lt;updateResp resp="…" adds="…" removes="…" addCurrentAccount="true"/&gt;
 *     &lt;replaceSingleResp resp="…" code="…" currentAccount="true"/&gt;
 *     &lt;updateUser resp="account" adds="…" removes="…"/&gt;
 *   &lt;/rule&gt;
 * &lt;/wspSvc&gt;</pre>
 */
public class WspSvcRespLoader extends WspSvcLoaderBase {
  /**
   * The rule being read; action elements append to it, so they must come after a rule element.
   */
  protected WspRespActionsSet fRule;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      // A root without a code attribute falls back to the default responsibilities service code.
      fSvc = new WspSvcResp(vCode != null ? vCode : WspSvcResp.SVCCODE_responsibilities);
      return true;
    }
    WspSvcResp vSvc = (WspSvcResp) fSvc;
    switch (pLocalName) {
      case "resp":
        // min defaults to 0 and max to -1, which isRespValid reads as no upper limit, so a bare
        // resp element accepts any number of holders.
        vSvc.addResp(new WspResp(pAttributes.getValue("code"), ObjectConverter.getInt(pAttributes.getValue("min"), 0), ObjectConverter.getInt(pAttributes.getValue("max"), -1)));
        return true;
      case "rule":
        fRule = new WspRespActionsSet();
        fRule.addTriggerOnEvent(pAttributes.getValue("triggerOn"));
        String[] vTypes = ObjectConverter.getStringList(pAttributes.getValue("types"));
        if (vTypes != null) fRule.addRestrictTypes(Arrays.asList(vTypes));
        String[] vRoles = ObjectConverter.getStringList(pAttributes.getValue("roles"));
        if (vRoles != null) for (String vRole : vRoles) fRule.addRestrictCurrentUserRole(vRole);
        if (pAttributes.getValue("perm") != null) fRule.setRestrictCurrentUserPerm(pAttributes.getValue("perm"));
        String[] vIfEmpty = ObjectConverter.getStringList(pAttributes.getValue("ifEmpty"));
        if (vIfEmpty != null) for (String vResp : vIfEmpty) fRule.addRestrictIfEmpty(vResp);
        vSvc.addRespAction(fRule);
        return true;
      case "updateResp":
      case "replaceSingleResp":
      case "updateUser": {
        // The element name picks the action class, and the action then reads its own attributes.
        IRespAction vAction = "updateResp".equals(pLocalName) ? new RespActionUpdateResp() : "replaceSingleResp".equals(pLocalName) ? new RespActionReplaceSingleResp() : new RespActionUpdateUser();
        vAction.initFromXml(pUri, pLocalName, pQName, pAttributes);
        fRule.addAction(vAction);
        return true;
      }
      default:
        return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
  }
}
