/*
 * Fills an export dialog's parameters from an HTTP request or from a map whose values are String
 * arrays, setting only those that are present. Both paths split refUris on tabs, let
 * forcedRefUriOrigin take precedence over includeWspOrigin, parse send-target properties as JSON
 * for the SendTo action, and always set the download file name, possibly to null. The request path
 * also reads the item filter, absolute-link roots and copy targets, which the map path does not.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Le reader du service export : il extrait de la requête les paramètres pour le dialog copy/download/send. Il s'appuie sur {@link ReaderParamsBase}.
 */
public class SvcExportReader extends ReaderParamsBase
{
  /**
   * The class declares no fields of its own, so one shared instance serves every dialog.
   */
  public static final SvcExportReader SINGLETON = new SvcExportReader();

  public static final String PARAM_refUris = "refUris";
  public static final String PARAM_scope = "scope";
  public static final String PARAM_format = "format";
  public static final String PARAM_mode = "mode";
  public static final String PARAM_link = "link";
  public static final String PARAM_linkAbsoluteRoots = "linkAbsoluteRoots"; // filtre sur les liens devant devenir des liens absolus
  public static final String PARAM_addAbsoluteRoots = "addAbsoluteRoots"; // complète le filtre sur les liens devant devenir des liens absolus
  public static final String PARAM_linkFilter = "linkFilter";
  public static final String PARAM_itemFilter = "itemFilterPredicate";
  public static final String PARAM_includeWspMeta = "includeWspMeta"; // true|false
  public static final String PARAM_includeWspOrigin = "includeWspOrigin"; // true|false
  public static final String PARAM_forcedRefUriOrigin = "forcedRefUriOrigin"; 
  public static final String PARAM_downloadFileName = "downloadFileName";

	public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception
	{
		SvcExportDialog vDialog = (SvcExportDialog) pDialog;

		// Récupére les paramètres
		String vRefUris = pRequest.getParameter(PARAM_refUris);
		if (vRefUris != null)
		{
		  List<String> vList = new ArrayList<String>();
		  // An empty value yields a single "" entry; otherwise tokens are split on tabs, with
		  // consecutive tabs giving no empty token, and a lone "/" becomes "", so "/x\t/" gives
		  // ["/x", ""].
		  if (!vRefUris.isEmpty())
		  {
  			StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
  			while (vTok.hasMoreTokens())
  			{
  				String vUri = vTok.nextToken();
  				if (vUri.equals("/"))
  				{
  					vUri = "";
  				}
  				vList.add(vUri);
  			}
		  }
		  else
		  {
		    vList.add("");
		  }
			vDialog.setParamRefUris(vList);
		}

		String vScope = pRequest.getParameter(PARAM_scope);
		if (vScope != null)
		{
			vDialog.setParamScope(vScope);
		}
		
    String vLinkfilter = pRequest.getParameter(PARAM_linkFilter);
    if (vLinkfilter != null)
    {
      vDialog.setParamLinkFilter(vLinkfilter);
    }
    
    String vItemFilter = pRequest.getParameter(PARAM_itemFilter);
    if (vItemFilter != null)
    {
      vDialog.setParamItemFilterPredicate(vItemFilter);
    }

		String vMode = pRequest.getParameter(PARAM_mode);
		if (vMode != null)
		{
			vDialog.setParamMode(vMode);
		}

		String vFormat = pRequest.getParameter(PARAM_format);
		if (vFormat != null)
		{
			vDialog.setParamFormat(vFormat);
		}
		
    String vLink = pRequest.getParameter(PARAM_link);
    if (vLink != null)
    {
      vDialog.setParamLink(vLink);
    }
    
    String vLinkAbsoluteRoots = pRequest.getParameter(PARAM_linkAbsoluteRoots);
    if (vLinkAbsoluteRoots != null)
    {
      // Both root parameters are split on "*"; linkAbsoluteRoots is passed as a set, so repeated
      // roots collapse.
      String[] vRoots = ObjectConverter.getStringList(vLinkAbsoluteRoots, "*");
      vDialog.setParamLinkAbsoluteRoots(new HashSet<>(Arrays.asList(vRoots)));
    }
    String vAddAbsoluteRoots = pRequest.getParameter(PARAM_addAbsoluteRoots);
    if (vAddAbsoluteRoots != null)
    {
      String[] vRoots = ObjectConverter.getStringList(vAddAbsoluteRoots, "*");
      vDialog.setParamAddAbsoluteRoots(Arrays.asList(vRoots));
    }
    
		String vInclWspMeta = pRequest.getParameter(PARAM_includeWspMeta);
		if (vInclWspMeta != null)
		{
			// Any value that Options.isFalse does not treat as false turns the flag on.
			vDialog.setParamIncludeWspMeta(!Options.isFalse(vInclWspMeta));
		}

		String vOrigin = pRequest.getParameter(PARAM_forcedRefUriOrigin);
		if (vOrigin != null)
		{
			// When forcedRefUriOrigin is present, includeWspOrigin is not read at all.
			vDialog.setParamForcedRefUriOrigin(vOrigin);
		}
		else
		{
      vOrigin = pRequest.getParameter(PARAM_includeWspOrigin);
      if (vOrigin != null)
      {
        vDialog.setParamIncludeWspOrigin(!Options.isFalse(vOrigin));
      }
		}
    
    // The dialog's action code must be set before this call, since it is compared directly.
    String vCdAction = vDialog.getCdAction();
    if (vCdAction.equals("SendTo"))
    {
      // For SendTo the request body is read as UTF-8 text and parsed as a JSON object that becomes
      // the send target.
      String vProps = StreamUtils.buildString(new InputStreamReader(pRequest.getInputStream(), "UTF-8"), pRequest.getContentLength());
      vDialog.setParamTarget((Map) new JsonParser().parseValue(vProps));
    }
    else if (vCdAction.equals("CopyTo") || vCdAction.equals("Copy"))
    {
      // Copy actions take the destination workspace and ref from request parameters; absent ones
      // are passed on as null.
      vDialog.setParamWspTarget(pRequest.getParameter("wspTarget"));
      vDialog.setParamSrcRefTarget(pRequest.getParameter("srcRefTarget"));
    }

    // Always assigned, so a request without downloadFileName sets it to null.
    vDialog.setParamDownloadFileName(pRequest.getParameter(PARAM_downloadFileName));
  }

	public void initDialogFromMap(IDialog pDialog, Map pMap) throws Exception
	{
		SvcExportDialog vDialog = (SvcExportDialog) pDialog;
		// Récupére les paramètres

		if (pMap.containsKey(PARAM_refUris))
		{
			// Only the first array element is used, and unlike the request path a "/" token is
			// kept as is.
			String vRefUris = ((String[]) pMap.get(PARAM_refUris))[0];
			List<String> vList = new ArrayList<String>();
			if (vRefUris.length() > 0)
			{
				StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
				while (vTok.hasMoreTokens())
				{
					vList.add(vTok.nextToken());
				}
			}
			else
			{
        vList.add("");
			}
      vDialog.setParamRefUris(vList);
		}

		if (pMap.containsKey(PARAM_scope))
		{
			vDialog.setParamScope(((String[]) pMap.get(PARAM_scope))[0]);
		}

    if (pMap.containsKey(PARAM_linkFilter))
    {
      vDialog.setParamLinkFilter(((String[]) pMap.get(PARAM_linkFilter))[0]);
    }

		if (pMap.containsKey(PARAM_mode))
		{
      vDialog.setParamMode(((String[]) pMap.get(PARAM_mode))[0]);
		}

		if (pMap.containsKey(PARAM_format))
		{
		  vDialog.setParamFormat(((String[]) pMap.get(PARAM_format))[0]);
		}

    if (pMap.containsKey(PARAM_link))
    {
      vDialog.setParamLink(((String[]) pMap.get(PARAM_link))[0]);
    }

		if (pMap.containsKey(PARAM_includeWspMeta))
		{
			vDialog.setParamIncludeWspMeta(!Options.isFalse(((String[]) pMap.get(PARAM_includeWspMeta))[0]));
		}
    if (pMap.containsKey(PARAM_forcedRefUriOrigin))
    {
      vDialog.setParamForcedRefUriOrigin(((String[]) pMap.get(PARAM_forcedRefUriOrigin))[0]);
    }
    else if (pMap.containsKey(PARAM_includeWspOrigin))
    {
      vDialog.setParamIncludeWspOrigin(!Options.isFalse(((String[]) pMap.get(PARAM_includeWspOrigin))[0]));
    }
    
    // For SendTo the map must carry the target properties under "sendProps" as a JSON string.
    if (vDialog.getCdAction().equals("SendTo"))
    {
      vDialog.setParamTarget((Map) new JsonParser().parseValue(((String[]) pMap.get("sendProps"))[0]));
    }
    
    // A missing entry sets the download file name to null.
    String[] vDownloadFileName = (String[]) pMap.get(PARAM_downloadFileName);
    vDialog.setParamDownloadFileName(vDownloadFileName != null ? vDownloadFileName[0] : null);
	}
}
