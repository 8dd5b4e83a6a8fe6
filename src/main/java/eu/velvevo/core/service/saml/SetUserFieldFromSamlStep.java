package eu.velvevo.core.service.saml;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Sets a user property from the SAML assertion:
 * <code>&lt;setUserFieldFromSaml field="email" attribute="mail"/&gt;</code> takes the first value of
 * an attribute, <code>&lt;setUserFieldFromSaml field="account" nameId="true"/&gt;</code> the NameID.
 * A missing value leaves the property unset.
 */
public class SetUserFieldFromSamlStep extends USMStepParent {

  /** Sets the account from the NameID. */
  public static final SetUserFieldFromSamlStep ACCOUNT_FROM_NAMEID = new SetUserFieldFromSamlStep(IUser.PROP_account, null);

  protected String fField;

  /** The SAML attribute name, or null for the NameID. */
  protected String fAttribute;

  public SetUserFieldFromSamlStep() {
  }

  protected SetUserFieldFromSamlStep(String pField, String pAttribute) {
    fField = pField;
    fAttribute = pAttribute;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
    fField = pAttributes.getValue("field");
    fAttribute = "true".equals(pAttributes.getValue("nameId")) ? null : pAttributes.getValue("attribute");
  }

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    SvcSamlAuthDialog vDialog = (SvcSamlAuthDialog) pDialog;
    Object vValue;
    if (fAttribute == null) {
      vValue = vDialog.getNameId();
    } else {
      List<String> vValues = vDialog.getSamlAttributes().get(fAttribute);
      vValue = vValues == null || vValues.isEmpty() ? null : vValues.get(0);
    }
    if (vValue != null && fField != null) {
      pDialog.getUserProps().put(fField, vValue);
    }
    return true;
  }
}
