/*
 * Serializes a workspace type instance and its option references to XML, to an in-memory UTF-8
 * blob of that XML, and to JSON, and compares two instances by URI and option set. writeXml writes
 * a bare WspTypeRef reference when the option list is null. Otherwise it wraps the type's
 * attributes and one reference per option in a wspType element. getXmlAsBlob runs writeXml after
 * an XML header, while isSameWspType and writeJson treat a null option list like an empty one.
 */
package eu.velvevo.wsp.repos.wsptype;

import eu.velvevo.commons.stream.Utf8Writer;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.stream.bytes.OutputStreamBlob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.Writer;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IWspTypeInst extends IWspTypeRef, IJsonisable {
  public List<? extends IWspTypeRef> getOptions();

  @Override
  public default boolean isOption() {
    return false;
  }

  //**  SERIALIZATION   */

  public default void writeXml(IXmlWriter pWriter) {
    // Only a null list gives the bare reference, so an empty non-null list still produces a
    // wspType element with no children.
    if (getOptions() != null) {
      pWriter.writeStartTag("wspType");
      WspTypeRef.writeXmlAtts(this, pWriter);
      pWriter.writeEndOpenTag();
      for (IWspTypeRef vOpt : getOptions()) {
        WspTypeRef.writeXml(vOpt, pWriter);
      }
      pWriter.writeCloseTag("wspType");
    } else {
      WspTypeRef.writeXml(this, pWriter);
    }
  }


  public default IBlob getXmlAsBlob() {
    try {
      OutputStreamBlob vStream = new OutputStreamBlob();
      Writer vWriter = new Utf8Writer(vStream);
      try {
        IXmlWriter vXmlWriter = new XmlWriterAppendable(vWriter);
        vXmlWriter.writeHeaderXml(null);
        this.writeXml(vXmlWriter);
      } finally {
        // Closing in finally releases the writer even when writing fails; the blob is returned
        // only after the close.
        vWriter.close();
      }
      return vStream;
    } catch (Exception e) {
      // Any exception, checked or not, is rethrown wrapped in TunneledException, so callers need
      // not declare it.
      throw TunneledException.wrap(e);
    }
  }


  /**
   * Types match when their URIs are equal, their option counts are equal and each option URI of
   * this instance is found among the other's options, in any order; for example, [a,b] matches
   * [b,a].
   */
  public default boolean isSameWspType(IWspTypeInst pOther) {
    if (pOther == null) {
      return false;
    } else if (!pOther.getUri().equals(getUri())) {
      return false;
    } else {
      List<? extends IWspTypeRef> vOptions = getOptions();
      List<? extends IWspTypeRef> vOtherOptions = pOther.getOptions();
      // A null list counts as size zero, so a null list and an empty list compare as equal.
      if ((vOptions != null ? vOptions.size() : 0) != (vOtherOptions != null ? vOtherOptions.size() : 0)) {
        return false;
      } else if (vOptions != null && vOtherOptions != null) {
        nextOpt: for (IWspTypeRef vOption : vOptions) {
          for (IWspTypeRef vOtherOption : vOtherOptions) {
            if (vOption.getUri().equals(vOtherOption.getUri())) {
              // The labelled continue moves to this instance's next option on the first match;
              // falling through to the return means no option in the other list has that URI.
              continue nextOpt;
            }
          }
          return false;
        }
      }
    }
    return true;
  }
  
  @Override
  public default void writeJson(@NotNull IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("wspType");
    WspTypeRef.writeJson(this, pJson);
    // wspOptions is always written, as an empty array when there are no options, and null entries
    // are skipped.
    pJson.key("wspOptions").startArray();
    if (getOptions() != null) {
      for (IWspTypeRef vOption : getOptions()) {
        if (vOption != null) {
          WspTypeRef.writeJson(vOption, pJson);
        }
      }
    }
    pJson.endArray();
    pJson.endObject();
  }
}
