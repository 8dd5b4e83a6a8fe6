package eu.velvevo.core.service.rdriver;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Le Loader XML pour le service {@link SvcRDriver}. Permet de déclarer les processus locaux et de préconfigurer les
 * sources attribuées à ces processus. Ajoute 3 nouvelles balises au loader XML générique :
 *
 * <ul>
 *   <li><b>sourceProvider</b> : Attribue des ressources à un processus.</li>
 *   <li><b>localR</b> : Ajoute un processus local R.</li>
 *   <li><b>algoR</b> : Déclare un chemin vers un algorithme</li>
 * </ul>
 */
public class SvcRDriverLoader extends SvcLoaderBase {

	/**
	 * If creating or declaring the service fails, the error is logged and parsing continues
	 * instead of aborting the load.
	 */
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		boolean vResult = true;

		if (isRootElt()) {
			String vCode = pAttributes.getValue("code");
			try {
				fCurrentService = new SvcRDriver();
				fCurrentService.declareInUniverse(fUniverse, vCode);
			} catch (Exception e) {
				LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
			}

		} else if (pLocalName == "localR") {
			SvcRDriver.LocalRProcess vProcess = new SvcRDriver.LocalRProcess();
			vProcess.setRscriptPath(resolvePath(pAttributes.getValue("rscriptPath")));
			vProcess.setRfilePath(resolvePath(pAttributes.getValue("rfilePath")));
			vProcess.setRworkingDir(resolvePath(pAttributes.getValue("rworkingDir")));
			// The port falls back to 0 when the attribute is absent.
			vProcess.setPort(ObjectConverter.getInt(pAttributes.getValue("port"), 0));
			vProcess.setLaunchOnStartup(Options.isTrue(pAttributes.getValue("launchAtStartup")));
			vProcess.setRedirectPrefix(pAttributes.getValue("redirectPrefix"));
			vProcess.setAuthToken(pAttributes.getValue("user"), pAttributes.getValue("pw"));
			getSvc().addLocalProcess(vProcess);
		} else if (pLocalName == "algoR") {
			getSvc().registerAlgoByPath(pAttributes.getValue("id"), resolvePath(pAttributes.getValue("path")));
		} else if (pLocalName == "sourceProvider") {
			// "class" must name an IRSourceProvider with a no-argument constructor. It is added to
			// the service before initFromXml, so it is already registered while it reads its
			// attributes.
			IRSourceProvider vSrcProv = (IRSourceProvider) Class.forName(pAttributes.getValue("class")).getDeclaredConstructor().newInstance();
			getSvc().addSourceProvider(vSrcProv);
			vSrcProv.initFromXml(this, fDataResolver, pAttributes, getSvc());
		} else {
			vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return vResult;
	}

	/**
	 * This is only valid after the root element has set fCurrentService.
	 */
	protected SvcRDriver getSvc() {
		return (SvcRDriver) fCurrentService;
	}

}
