package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.AspectNotFoundException;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

/**
 * Static helpers that resolve container references through optional aspects. A reference is a
 * physical id ("ctid:..."), a source id ("id:...") or otherwise a plain URI. Each lookup tries the
 * most direct aspect first, then falls back to resolving an id to a URI, and throws only when
 * neither aspect exists.
 */
public class SrcFeatureIds {

  /**
   * Préfixe des identifiants source des conteneurs
   */
  static final protected String SRCID_PREFIX = "id:";
  /**
   * Préfixe des identifiants physiques des conteneurs
   */
  static final protected String SRCCTID_PREFIX = "ctid:";
  public static final String DATAKEY_srcAliasIds = FieldsCollectorBuilder.declareDataKey("srcAliasIds");

  /**
   * Retourne une référence sur un conteneur en fonction de son idSrc.
   * 
   * @param pSrc
   *          La référence source
   * @param pSrcId
   *          L'identifiant source du conteneur.
   */
  static public ISrcContent findContentById(ISrcServer pSrc, String pSrcId) {
    if (pSrcId == null)
      return null;
    IFindContentByIdAspect vAspect = pSrc.getAspect(IFindContentByIdAspect.TYPE);
    if (vAspect != null)
      return vAspect.findContentById(pSrcId);
    IFindUriByIdAspect vFindUriAspect = pSrc.getAspect(IFindUriByIdAspect.TYPE);
    if (vFindUriAspect != null)
      return pSrc.findContentByUri(vFindUriAspect.findUriById(pSrcId));
    throw new AspectNotFoundException(IFindContentByIdAspect.class + " in " + pSrc.getClass());
  }

  /**
   * Retourne une référence sur un noeud en fonction de son idSrc.
   * 
   * @param pSrc
   *          La référence source
   * @param pSrcId
   *          L'identifiant source du conteneur.
   */
  static public ISrcNode findNodeById(ISrcNode pSrc, String pSrcId) {
    if (pSrcId == null)
      return null;
    IFindNodeByIdAspect vAspect = pSrc.getAspect(IFindNodeByIdAspect.TYPE);
    if (vAspect != null)
      return vAspect.findNodeById(pSrcId);
    IFindUriByIdAspect vFindUriAspect = pSrc.getAspect(IFindUriByIdAspect.TYPE);
    if (vFindUriAspect != null) {
      // An id with no known URI gives null instead of a lookup on a null URI.
      String vUri = vFindUriAspect.findUriById(pSrcId);
      return (vUri != null) ? pSrc.findNodeByUri(vUri) : null;
    }
    throw new AspectNotFoundException(IFindNodeByIdAspect.class + " in " + pSrc.getClass());
  }

  /**
   * Retourne l'URI d'un conteneur en fonction de son idSrc.
   * 
   * @param pSrc
   *          La référence source
   * @param pSrcId
   *          L'identifiant source du conteneur.
   */
  static public String findUriById(ISrcServer pSrc, String pSrcId) {
    if (pSrcId == null)
      return null;
    IFindUriByIdAspect vAspect = pSrc.getAspect(IFindUriByIdAspect.TYPE);
    if (vAspect != null)
      return vAspect.findUriById(pSrcId);
    throw new AspectNotFoundException(IFindUriByIdAspect.class + " in " + pSrc.getClass());
  }
  
  /**
   * Retourne une référence sur un conteneur en fonction d'une référence uri (soit uri, soit idSrc).
   * 
   * @param pSrc
   *          La référence source
   * @param pRefUri
   *          La référence uri du conteneur.
   */
  static public ISrcContent findContentByRefUri(ISrcServer pSrc, String pRefUri) {
    if (pRefUri == null)
      return null;
    // Only the case-sensitive "id:" prefix marks an idSrc. Any other string is used unchanged as a
    // URI.
    if (isSrcId(pRefUri)) {
      {
        IFindContentByIdAspect vAspect = pSrc.getAspect(IFindContentByIdAspect.TYPE);
        if (vAspect != null)
          return vAspect.findContentById(pRefUri);
      }
      {
        IFindUriByIdAspect vFindUriAspect = pSrc.getAspect(IFindUriByIdAspect.TYPE);
        if (vFindUriAspect != null)
          return pSrc.findContentByUri(vFindUriAspect.findUriById(pRefUri));
      }
      throw new AspectNotFoundException(IFindContentByIdAspect.class + " in " + pSrc.getClass());
    }
    else {
      return pSrc.findContentByUri(pRefUri);
    }
  }

  /**
   * Retourne une référence sur un noeud en fonction d'une référence uri (soit uri, soit idSrc).
   * Retourne pSrc si la référence est null.
   * 
   * @param pSrc
   *          La référence source
   * @param pRefUri
   *          La référence uri du conteneur.
   */
  static public ISrcNode findNodeByRefUri(ISrcNode pSrc, String pRefUri) {
    // Unlike the other lookups, a null reference yields pSrc itself, not null.
    if (pRefUri == null)
      return pSrc;
    if (isSrcId(pRefUri)) {
      IFindNodeByIdAspect vAspect = pSrc.getAspect(IFindNodeByIdAspect.TYPE);
      if (vAspect != null)
        return vAspect.findNodeById(pRefUri);
      IFindUriByIdAspect vFindUriAspect = pSrc.getAspect(IFindUriByIdAspect.TYPE);
      if (vFindUriAspect != null)
        return pSrc.findNodeByUri(vFindUriAspect.findUriById(pRefUri));
      throw new AspectNotFoundException(IFindNodeByIdAspect.class + " in " + pSrc.getClass());
    }
    else {
      return pSrc.findNodeByUri(pRefUri);
    }
  }

  /**
   * Retourne l'URI correspondante à un conteneur en fonction d'une référence uri (soit uri, soit idSrc).
   * 
   * @param pSrc
   *          La référence source
   * @param pRefUri
   *          La référence uri du conteneur.
   */
  static public String findUriByRefUri(ISrcServer pSrc, String pRefUri) {
    if (pRefUri == null)
      return null;
    if (isSrcId(pRefUri)) {
      IFindUriByIdAspect vAspect = pSrc.getAspect(IFindUriByIdAspect.TYPE);
      if (vAspect != null)
        return vAspect.findUriById(pRefUri);
      throw new AspectNotFoundException(IFindUriByIdAspect.class + " in " + pSrc.getClass());
    }
    else {
      // A plain URI is returned as is, without checking that the container exists.
      return pRefUri;
    }
  }

  /**
   * Retourne l'identifiant source d'un conteneur. Si le conteneur ne possède pas d'aspect supportant les idSrc retourne
   * null.
   * 
   * @param pSrcContent
   *          Le conteneur source.
   * @return La chaine de caractères représentant l'idSrc, null si non défini.
   */
  static public String getSrcId(ISrcContent pSrcContent) {
    IIdAspect vIdAspect = pSrcContent.getAspect(IIdAspect.TYPE);
    if (vIdAspect != null)
      return vIdAspect.getSrcId(false);
    else
      return null;
  }

  /**
   * Retourne la référence uri d'un noeud : son idSrc s'il est défini, sinon son uri.
   * 
   * @param pSrcNode
   *          Le noeud source.
   * @return L'idSrc, ou l'uri si aucun idSrc n'est défini.
   */
  static public String getRefUri(ISrcNode pSrcNode) {
    String vRefUri = null;
    IIdAspect vIdAspect = pSrcNode.getAspect(IIdAspect.TYPE);
    if (vIdAspect != null)
      vRefUri = vIdAspect.getSrcId(false);
    // Falls back to the URI both when the aspect is missing and when it has no idSrc.
    return vRefUri == null ? pSrcNode.getSrcUri() : vRefUri;
  }

  /**
   * Retourne ou génère si nécessaire l'identifiant source d'un conteneur. Si le conteneur ne possède pas d'aspect
   * supportant les idSrc retourne null et si le conteneur n'accepte pas les idSrc retourne également null.
   * 
   * @param pSrcContent
   *          Le conteneur source.
   * @return La chaine de caractères représentant l'idSrc, null si non supporté.
   */
  static public String getOrCreateSrcId(ISrcContent pSrcContent) {
    IIdAspect vIdAspect = pSrcContent.getAspect(IIdAspect.TYPE);
    if (vIdAspect != null)
      return vIdAspect.getSrcId(true);
    else
      return null;
  }

  static public boolean isSrcId(String pRefUri) {
    return pRefUri != null && pRefUri.startsWith(SRCID_PREFIX);
  }

  static public final String extractIdValueFromSrcId(String pSrcId) {
    if (pSrcId == null)
      return null;
    // The prefix is not checked: the first three characters are always dropped. For example,
    // "id:abc" gives "abc".
    return pSrcId.substring(SRCID_PREFIX.length());
  }

  static public final String buildSrcIdFromIdValue(String pIdValue) {
    if (pIdValue == null)
      return null;
    // For example, "abc" gives "id:abc", which extractIdValueFromSrcId turns back into "abc".
    return SRCID_PREFIX.concat(pIdValue);
  }
  
  /**
   * Retourne une référence sur un noeud en fonction de son identifiant physique (ctId).
   * 
   * @param pSrc
   *          La référence source
   * @param pSrcCtId
   *          L'identifiant physique du conteneur.
   */
  static public ISrcNode findNodeByCtId(ISrcNode pSrc, String pSrcCtId) {
    // A string without the "ctid:" prefix gives null rather than an exception, so callers can pass
    // any reference.
    if (pSrcCtId == null || !pSrcCtId.startsWith(SRCCTID_PREFIX))
      return null;
    IFindNodeByCtIdAspect vAspect = pSrc.getAspect(IFindNodeByCtIdAspect.TYPE);
    if (vAspect != null)
      return vAspect.findNodeByCtId(pSrcCtId);
    // Repli sur l'aspect porté par le noeud racine
    vAspect = pSrc.findNodeByUri("").getAspect(IFindNodeByCtIdAspect.TYPE);
    if (vAspect != null)
      return vAspect.findNodeByCtId(pSrcCtId);
    throw new AspectNotFoundException(IFindNodeByIdAspect.class + " in " + pSrc.getClass());
  }
  
  static public boolean isSrcCtId(String pString) {
    return pString != null && pString.startsWith(SRCCTID_PREFIX);
  }

  static public final String extractCtIdValueFromSrcCtId(String pSrcCtId) {
    if (pSrcCtId == null)
      return null;
    // The prefix is not checked: the first five characters are always dropped. For example,
    // "ctid:42" gives "42".
    return pSrcCtId.substring(SRCCTID_PREFIX.length());
  }

  static public final String buildSrcCtIdFromCtIdValue(String pCtIdValue) {
    if (pCtIdValue == null)
      return null;
    return SRCCTID_PREFIX.concat(pCtIdValue);
  }
  
  /**
   * Retourne l'identifiant physique d'un conteneur. Si le conteneur ne possède pas d'aspect supportant les ctIdSrc retourne null.
   * 
   * @param pSrcContent
   *          Le conteneur source.
   * @return La chaine de caractères représentant le ctId, null si non défini.
   */
  static public String getSrcCtId(ISrcContent pSrcContent) {
    ICtIdAspect vIdAspect = pSrcContent.getAspect(ICtIdAspect.TYPE);
    if (vIdAspect != null)
      return vIdAspect.getSrcCtId();
    else
      return null;
  }
  
  /**
   * Retourne l'identifiant physique ou la référence uri d'un conteneur.
   * 
   * @param pSrcContent
   *          Le conteneur source.
   * @return Le ctId s'il est défini, sinon la référence uri.
   */
  static public String getSrcCtIdOrRefUri(ISrcNode pSrcContent) {
    ICtIdAspect vIdAspect = pSrcContent.getAspect(ICtIdAspect.TYPE);
    // Priority order: ctId, then idSrc, then URI. A ctId aspect that returns null does not stop
    // the fallback.
    if (vIdAspect != null) {
      String vCtId = vIdAspect.getSrcCtId();
      if (vCtId != null) 
        return vCtId;
    }
    return getRefUri(pSrcContent);
  }
  
  /**
   * Retourne une référence sur un noeud en fonction d'une référence (ctId, uri ou idSrc).
   * 
   * @param pSrc
   *          La référence source
   * @param pRef
   *          La référence du conteneur.
   */
  static public ISrcNode findNodeByCtIdOrRefUri(ISrcNode pSrc, String pRef) {
    // The ctId test must come first. A null reference falls through and returns pSrc itself. The
    // two prefixes never overlap, because "ctid:" does not start with "id:".
    if (isSrcCtId(pRef))
      return findNodeByCtId(pSrc, pRef);
    else
      return findNodeByRefUri(pSrc, pRef);
  }
  
}
