package eu.velvevo.core.service.saml;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

import java.util.Map;

/**
 * Gère l'obtention ou la création de l'utilisateur associé.
 * <p>
 * Execute uniquement les branches à suivre au sein de l'instanciation.
 * </p>
 * <ul>
 * <li><strong>start</strong> : Exécutée en premier. Ne nécessite pas de déclarer un chemin, on peut simplement déclarer un stepRef pour continuer
 * le traitement</li>
 * <li><strong>onCreate</strong> : Exécutée si l'utilisateur est créé dans SCENARI. Ne nécessite pas de déclarer un chemin, on peut simplement
 * déclarer un stepRef pour continuer le traitement</li>
 * <li><strong>onUpdate</strong> : Exécutée si l'utilisateur est trouvé dans SCENARI. Ne nécessite pas de déclarer un chemin, on peut simplement
 * déclarer un stepRef pour continuer le traitement</li>
 * </ul>
 */
public class CreateOrUpdateSamlUserStep extends USMStepParent {

	/** Nomme la branche à exécuter avant le traitement */
	public static final String STEP_start = "start";

	/** Nomme la branche à exécuter si l'utilisateur est créé */
	public static final String STEP_onCreate = "onCreate";

	/** Nomme la branche à exécuter si l'utilisateur est trouvé */
	public static final String STEP_onUpdate = "onUpdate";

	/**
	 * The start branch runs first, then the account is resolved, then exactly one of onUpdate or
	 * onCreate runs.
	 */
	@Override
	public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
		SvcSamlAuthDialog vDialog = (SvcSamlAuthDialog) pDialog;

		// This map is taken before the start branch runs, and it is the one handed to updateUser
		// and createUser.
		Map<String, Object> vUserProps = pDialog.getUserProps();

		executeChildrenStep(STEP_start, pDialog);

		String vAccount = (String) pDialog.getUserProps().get(IUser.PROP_account);
		// When no account was set by the start branch, it is taken from the SAML NameID.
		if (vAccount == null) {
			SetUserFieldFromSamlStep.ACCOUNT_FROM_NAMEID.execUserSelfMgrStep(vDialog);
			vAccount = (String) pDialog.getUserProps().get(IUser.PROP_account);
		}

		vDialog.setProcessedAccount(vAccount);
		if (SvcSamlAuth.sTrace.isEnabled()) {
			SvcSamlAuth.sTrace.publishDebug("[DEBUG] Found account: " + vAccount);
		}
		// Without an account nothing is created or updated.
		if (vAccount == null) {
			return false;
		}

		IUserMgr vUserMgr = vDialog.getService().getUserMgr();
		IUser vUser = vUserMgr.getUser(vAccount);

		if (vUser != null) {
			// onUpdate runs before the disabled and authMethod checks, so its steps run even when
			// the login is then refused.
			executeChildrenStep(STEP_onUpdate, pDialog);
			if (vUser.isDisabled()) {
				return stopAccountDisabled(pDialog, vUser);
			}
			// An existing account must have been created through this same identity provider. On a
			// mismatch it is neither updated nor logged in.
			if (!vDialog.getIdp().getCode().equals(vUser.getExtendedProperty("authMethod"))) {
				vDialog.setMainResult(SvcSamlAuth.EUserLoginSamlErrorResult.otherFailure);
				return false;
			} else {
				((IUsersUpdater) vUserMgr.getAdapted(IUsersUpdater.class)).updateUser(vAccount, vUserProps);
				vDialog.setProcessedUser(vUser);
			}
		} else {
			executeChildrenStep(STEP_onCreate, pDialog);
			// The identity provider code stored here is what later logins compare against in the
			// update branch.
			vUserProps.put("authMethod", vDialog.getIdp().getCode());
			((IUsersUpdater) vUserMgr.getAdapted(IUsersUpdater.class)).createUser(vAccount, vUserProps);
			// The user is read back after creation so that the processed user is the stored one.
			vDialog.setProcessedUser(vUserMgr.getUser(vAccount));
		}

		return true;
	}
}
