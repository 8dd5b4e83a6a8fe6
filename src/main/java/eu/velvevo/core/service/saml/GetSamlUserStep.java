package eu.velvevo.core.service.saml;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

import org.xml.sax.Attributes;

/**
 * Gère l'obtention de l'utilisateur associé.
 * <p>
 * Execute uniquement les branches à suivre au sein de l'instanciation.
 * </p>
 * <ul>
 * <li><strong>start</strong> : Exécutée en premier. Ne nécessite pas de déclarer un chemin, on peut simplement déclarer un stepRef pour continuer
 * le traitement</li>
 * </ul>
 */
public class GetSamlUserStep extends USMStepParent {

	/** Nomme la branche à exécuter avant le traitement */
	public static final String STEP_start = "start";

	/**
	 * This step never creates or updates users. An unknown account stops with the not-found
	 * result.
	 */
	@Override
	public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {

		SvcSamlAuthDialog vDialog = (SvcSamlAuthDialog) pDialog;
		executeChildrenStep(STEP_start, pDialog);

		String vAccount = (String) pDialog.getUserProps().get(IUser.PROP_account);
		// When the start branch set no account, it is taken from the SAML NameID.
		if (vAccount == null) {
			SetUserFieldFromSamlStep.ACCOUNT_FROM_NAMEID.execUserSelfMgrStep(vDialog);
			vAccount = (String) pDialog.getUserProps().get(IUser.PROP_account);
		}

		vDialog.setProcessedAccount(vAccount);
		if (SvcSamlAuth.sTrace.isEnabled()) {
			SvcSamlAuth.sTrace.publishDebug("[DEBUG] Found account: " + vAccount);
		}
		if (vAccount == null) {
			return false;
		}

		IUserMgr vUserMgr = pDialog.getService().getUserMgr();
		IUser vUser = vUserMgr.getUser(vAccount);

		// The checks run in order: not found, then disabled, then authMethod mismatch.
		if (vUser == null) {
			return stopAccountNotFound(pDialog);
		} else if (vUser.isDisabled()) {
			return stopAccountDisabled(pDialog, vUser);
		}
		// The account must have been created through the same identity provider, or the login
		// fails with otherFailure.
		if (!vDialog.getIdp().getCode().equals(vUser.getExtendedProperty("authMethod"))) {
			vDialog.setMainResult(SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure);
			return false;
		} else {
			vDialog.setProcessedUser(vUser);
		}

		return true;
	}



	@Override
	public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
		super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
	}
}
