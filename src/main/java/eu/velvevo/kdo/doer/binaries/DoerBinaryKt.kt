/*
 * Extension that asks an img2img transform for an image's dimensions and metadata and parses the
 * text result into ImgProps; on any exception it logs a warning and returns an empty ImgProps.
 */
@file:JvmName("DoerBinaryKt")

package eu.velvevo.kdo.doer.binaries

import com.velvevo.src.ISrcContent
import com.velvevo.src.feature.transform.SrcFeatureTransform

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.kdo.material.IBinary
import eu.velvevo.src.transform.TfmParams

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

import kotlin.io.readLines
import kotlin.io.use

fun IBinary.getImgProps(unit : ImgPropsUnits = ImgPropsUnits.px, sizeRules : String? = null, tfm : TfmParams = TfmParams.ofType("img2img")) : ImgProps {
  try {
    tfm.lastTransform.run {
      setParam("outType", "DIMS")
      sizeRules?.let { putParam("sizeRules", it) }
      // The pattern asks for six lines in order: width and height in the chosen unit, dpi, scs,
      // lcs and rot; the parser below reads them by that index.
      putParam("outRules", "Str(pattern'!w$unit\n!h$unit\n!dpi\n!scs\n!lcs\n!rot(true,false)')")
    }
    return InputStreamReader(SrcFeatureTransform.transformContent(root.srcNode as ISrcContent, tfm).getInputStream(true), StandardCharsets.UTF_8).use {
      it.readLines().let {
        ImgProps().apply {
          // Unparsable numbers become null, and fewer than six lines throws, which the catch turns
          // into an empty result; rot is true only for the exact text "true".
          width = it[0].toDoubleOrNull()
          height = it[1].toDoubleOrNull()
          dpi = it[2].toIntOrNull()
          scs = it[3].toIntOrNull()
          lcs = it[4].toIntOrNull()
          rot = "true" == it[5]
        }
      }
    }
  } catch (e: Exception) {
    LogMgr.publishException(e, "Extracting image properties failed for '${root.srcNode.srcUri}'", ILogMsg.LogType.Warning)
  }
  return ImgProps()
}
