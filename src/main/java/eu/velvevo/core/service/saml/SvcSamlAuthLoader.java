/*
 * Reads the XML configuration of the SAML authentication service. Its step names are added to the
 * shared step registry when the class loads, so the parent loader can create those steps. The root
 * element finds or creates the service and sets its session, error-redirect and cipher settings;
 * every later element writes into the service stored by the root. Signing and encryption key
 * stores, service-provider settings, identity providers and allowed NameID formats are handled
 * here, and any other element goes to the user self-management loader.
 */
package eu.velvevo.core.service.saml;

import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrLoader;

import java.nio.file.Paths;

import org.xml.sax.Attributes;

/**
 * Le loader de service pour {@link SvcSamlAuth}.
 */
public class SvcSamlAuthLoader extends SvcUserSelfMgrLoader {

	// --- Le registre des steps ------------------------------------------------------------------------	
	static {
		// sStepsMap is static, so these names resolve for every loader that uses the map once this
		// class is loaded.
		sStepsMap.put("loginSamlUser", GetSamlUserStep.class);
		sStepsMap.put("createOrUpdateSamlUser", CreateOrUpdateSamlUserStep.class);
		sStepsMap.put("setUserFieldFromSaml", SetUserFieldFromSamlStep.class);
	}
	
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		// For child elements this is the service the root element stored; on the root element it
		// is replaced below.
		SvcSamlAuth vSvc = (SvcSamlAuth)fCurrentService;
		boolean vResult = true;

		if (isRootElt()) {
			String vCode = pAttributes.getValue("code");
			// A service already declared under this code is reused and its settings overwritten
			// instead of declaring a second one.
			fCurrentService = (SvcSamlAuth)fUniverse.getService(vCode);
			if(fCurrentService == null) {
				fCurrentService = new SvcSamlAuth();
				fCurrentService.declareInUniverse(fUniverse, vCode);
			}
			vSvc = (SvcSamlAuth)fCurrentService;
			vSvc.setSessionMgrCode(pAttributes.getValue("sessionMgrSvcCd"));
			vSvc.setRedirectOnErrorUrl(pAttributes.getValue("redirectOnErrorUrl"));
			// The attribute must spell an enum constant exactly; a missing or unknown value makes
			// valueOf throw.
			vSvc.setRedirectFormat(SvcSamlAuth.ERedirectErrorFormatParams.valueOf(pAttributes.getValue("redirectOnErrorFormat")));
			vSvc.setCipherCoder(pAttributes.getValue("cipherSvcCd"));
	
		} else if (pLocalName.equals("signKeyStore")) {
			String vPath = pAttributes.getValue("path");
			if (vPath != null) {
				// System properties in the path are substituted before it becomes a Path. A
				// missing path or type keeps the previous value, while entry and password are
				// always overwritten, with null when absent.
				vSvc.setKeyStoreSignPath(Paths.get(replaceSystemProps(vPath)));
			}
			String vType = pAttributes.getValue("type");
			if (vType != null) {
				vSvc.fKeyStoreSignType = vType;
			}
			vSvc.fKeyStoreSignEntry = pAttributes.getValue("entry");
			vSvc.fKeyStoreSignPassword = pAttributes.getValue("password");
		} else if (pLocalName.equals("encKeyStore")) {
			String vPath = pAttributes.getValue("path");
			if (vPath != null) {
				vSvc.setKeyStoreEncPath(Paths.get(replaceSystemProps(vPath)));
			}
			String vType = pAttributes.getValue("type");
			if (vType != null) {
				vSvc.fKeyStoreEncType = vType;
			}
			vSvc.fKeyStoreEncEntry = pAttributes.getValue("entry");
			vSvc.fKeyStoreEncPassword = pAttributes.getValue("password");
		} else if (pLocalName.equals("serviceProviderConf")) {
			vSvc.fPrefBinding = pAttributes.getValue("prefBinding");
			vSvc.fProviderName = pAttributes.getValue("providerName");
			vSvc.fIssuer = pAttributes.getValue("issuer");
			vSvc.fPublicSvcUrl = pAttributes.getValue("publicUrl");
		} else if (pLocalName.equals("identityProvider")) {
			String vUrl = pAttributes.getValue("metadata");
			// Any value starting with "http", https included, is used as a URL; any other value is
			// resolved as a source path and replaced by that node's source URI.
			if (!vUrl.startsWith("http")) {
				vUrl = SrcFeaturePaths.findNodeByPath(fDataResolver.getSrcNodeResolver(), vUrl, true).getSrcUri();
			}
			vSvc.addIdp(vUrl, pAttributes.getValue("authMethod"), pAttributes.getValue("nameIdFormat"), pAttributes.getValue("sharedSecret"));
		} else if(pLocalName.equals("allowNameIdFormat")){
			vSvc.addAllowedNameIdFormat(pAttributes.getValue("value"));
		} else {
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}

		return vResult;
	}
	
	protected SvcSamlAuth getService() {
		return (SvcSamlAuth) fCurrentService;
	}
}
