/*
 * Builds a SCAR archive as the content sent by a request task, from files registered on the
 * provider plus optional generated metadata. Callers add files, a workspace type and options
 * before getContent runs. getContent writes a .wsporigin XML entry when rootSrcUri is non-empty
 * and a .wspmeta entry when a type was set, resolving that type and its options through the
 * universe's "repos" service. It then zips every entry of the files map under its parent path and
 * returns the blob typed application/x-scar. Generated entries go into the same map, so they
 * replace files added under those paths and stay there for later calls.
 */
package eu.velvevo.wsp.service.batch.tasks.ctprv

import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.uris.SrcFeatureUris
import com.velvevo.src.helpers.util.SrcNodeFromBlob
import com.velvevo.src.helpers.util.ZipperSrcFreeEncoding
import eu.velvevo.commons.initapp.ScVersion
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.pools.PoolBuffers
import eu.velvevo.commons.stream.bytes.BlobBytes
import eu.velvevo.commons.stream.bytes.IBlob
import eu.velvevo.commons.stream.bytes.IByteStream
import eu.velvevo.commons.stream.bytes.OutputStreamBlob
import eu.velvevo.commons.syntax.xml.IXmlWriter
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable
import eu.velvevo.core.service.batch.BatchContext
import eu.velvevo.core.universe.IUniverse
import eu.velvevo.wsp.pack.IWspOptionDef
import eu.velvevo.wsp.repos.IRepositoryHandler
import eu.velvevo.wsp.repos.wspmeta.WspMeta
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef
import eu.velvevo.wsp.repos.wsptype.WspTypeInst
import eu.velvevo.wsp.service.batch.tasks.SendRequestTask
import java.nio.charset.StandardCharsets

/**
 * Un IContentProvider qui réalise un SCAR, tout en laissant directement la possibilité d'y ajouter de nouveaux fichiers.
 * <br>Par défaut, l'objet inclus dans le SCAR est une valeur nulle.
 *
 */
class ScarMakerContentProvider : SendRequestTask.IContentProvider {
  /**
   * Si présent, écrira un .wsporigin dans le SCAR.
   */
  val rootSrcUri: String?

  constructor(pRootSrcUri: String?) {
    rootSrcUri = pRootSrcUri
  }

  /**
   * Si présent, écrira un .wspmeta dans le SCAR.
   */
  private var wspType: WspTypeInst? = null

  /**
   * Les options à spécifier dans le .wspmeta. L'implémentation actuelle vérifie : key, lang et minVersion.
   */
  private var wspOptions: MutableList<IWspTypeRef>? = null

  /**
   * Les fichiers supplémentaires à ajouter dans le SCAR.
   */
  private val files = mutableMapOf<String, IBlob>()

  override fun getContent(pBatchContext: BatchContext): IByteStream {
    // Création d'un zipper avec encoding libre
    val vZipper = ZipperSrcFreeEncoding(ISrcNode.NULL, "", null, StandardCharsets.UTF_8.name())
    // An empty URI is treated like null, so no .wsporigin is written.
    if (!rootSrcUri.isNullOrEmpty()) {
      val vBuf = PoolBuffers.popStringBuilder()
      val vWriter: IXmlWriter = XmlWriterAppendable(vBuf)
      // Produces <wspOrigin><root srcUri="..."/></wspOrigin>, encoded as UTF-8 bytes.
      vWriter.writeOpenTag("wspOrigin")
      vWriter.writeStartTag("root")
      vWriter.writeAttribute("srcUri", rootSrcUri)
      vWriter.writeEndEmptyTag()
      vWriter.writeCloseTag("wspOrigin")
      val vBytes = PoolBuffers.getStringAndFreeStringBuilder(vBuf).toByteArray(Charsets.UTF_8)
      files["/.wsporigin"] = BlobBytes(vBytes)
    }
    // Ecriture du .wspmeta, si demandé
    wspType?.let { vWspType ->
      // Création du wspmeta
      val vWspMeta = WspMeta()
      val vUv = pBatchContext.universe
      val vMinVersion = ScVersion(vWspType.version)
      // Each option becomes a map so searchWspType can match on key, lang and minVersion; when no
      // option was added this stays null and no options are resolved.
      val vOptions = wspOptions?.map { wspOption ->
        mapOf(
          "key" to wspOption.key,
          "lang" to wspOption.lang,
          "minVersion" to ScVersion(wspOption.version)
        )
      }
      vWspMeta.setWspType(searchWspType(vUv, vWspType.key, vWspType.lang, vMinVersion, vOptions))
      val vBuf = PoolBuffers.popStringBuilder()
      val vWriter: IXmlWriter = XmlWriterAppendable(vBuf)
      vWspMeta.writeXml(vWriter)
      val vBytes = PoolBuffers.getStringAndFreeStringBuilder(vBuf).toByteArray(Charsets.UTF_8)
      files["/.wspmeta"] = BlobBytes(vBytes)
    }
    // Ajout des fichiers
    files.forEach { (filePath, blob) ->
      val vNode: ISrcNode = SrcNodeFromBlob(filePath, blob)
      // A parent such as "/a/b" or "/a/b/" becomes "a/b/", while a root-level path like
      // "/.wspmeta" gives "" and so takes no prefix.
      var vParentPath = SrcFeatureUris.extractParentFromUri(filePath).trimStart('/')
      if (vParentPath.isNotEmpty()) vParentPath = "${vParentPath.trimEnd('/')}/"
      vZipper.addManifest(vNode, vParentPath)
    }
    val vZip = OutputStreamBlob()
    vZip.setContentType("application/x-scar")
    // The archive content comes only from the manifests added above, since the root node is NULL.
    vZipper.zipSrcNode(ISrcNode.NULL, null, vZip)
    return vZip
  }

  /**
   * A later call replaces the earlier type.
   */
  fun setWspType(wspType: WspTypeInst) {
    this.wspType = wspType
  }

  fun addWspOption(wspOption: IWspTypeRef) {
    // The list is created on first use; duplicate options are kept.
    if (wspOptions == null) wspOptions = mutableListOf()
    wspOptions!!.add(wspOption)
  }

  /**
   * Ajout d'un fichier au scar.
   */
  fun addFile(filePath: String, blob: IBlob) {
    // A second file with the same path replaces the first, and "/.wsporigin" or "/.wspmeta" are
    // overwritten when getContent generates them.
    files[filePath] = blob
  }

  /**
   * Recherche un WspType dans le référentiel.
   */
  private fun searchWspType(pUv: IUniverse, pKey: String, pLang: String, pMinVersion: ScVersion, pOptions: List<Map<String, Any?>>?): IWspTypeInst {
    // Fails with an exception when the universe has no "repos" service.
    val vSvcRepos = pUv.getService("repos") as IRepositoryHandler? ?: throw LogMgr.newException("Svc 'repos' not found in universe '${pUv.universeCode}'")
    val vPackMgr = vSvcRepos.repository.packMgr
    val vType = vPackMgr.findWspTypeDef(pKey, pLang, null, pMinVersion, false)
    val vWspOptions = pOptions?.let { vOptions ->
      val vWspOptions = ArrayList<IWspOptionDef>(vOptions.size)
      // A defined option is kept when some spec has its key, a null or equal lang, and a
      // minVersion no higher than its version; for example, spec 2.0 against def 2.1 keeps it,
      // while against def 1.5 it is skipped. The break stops one definition being added twice, and
      // requested options that the type does not define are dropped.
      vType.findOptions().forEach { vDef ->
        for (vSpec in vOptions) {
          if (
            vSpec["key"] == vDef.key &&
            (vSpec["lang"] == null || vSpec["lang"] == vDef.lang) &&
            (vSpec["minVersion"] == null || (vSpec["minVersion"] as ScVersion).compareTo(vDef.version) <= 0)
          ) {
            vWspOptions += vDef
            break
          }
        }
      }
      return@let vWspOptions
    }
    // vWspOptions is null when no options were added.
    return WspTypeInst(vType, vWspOptions)
  }

}
