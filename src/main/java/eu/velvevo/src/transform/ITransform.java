package eu.velvevo.src.transform;

import com.velvevo.src.ISrcNode;

import java.io.OutputStream;

/**
 * One transform of source contents, known by its code (the "tfm" parameter).
 */
public interface ITransform {

  String getCode();

  /** The extension of the result with its dot (".png"), null when it depends on the source. */
  String getFileExtension(TfmParams pParams);

  /** The content type of the result, null when it depends on the source. */
  String getContentType(TfmParams pParams);

  /** Writes the transformed content of pNode into pOut. */
  void transform(ISrcNode pNode, TfmParams pParams, OutputStream pOut) throws Exception;
}
