/*
 * Writes XSLT stylesheet markup to an Appendable of type T by combining the XML and namespace
 * output inherited from DoXmlNsToAppendable with the xsl methods of IDoXsl. Each xsl method here
 * passes its arguments unchanged to IDoXsl's default body and returns that result. The markup
 * produced therefore depends entirely on those defaults and on the inherited writer. The class is
 * open, so a subclass can override single xsl methods.
 */
package eu.velvevo.kdo.doout

/**
 * Each override calls IDoXsl's default body explicitly through super<IDoXsl>. Kotlin demands this
 * explicit choice when more than one supertype supplies the same member. Keep any added IDoXsl
 * method in the same form.
 */
open class DoXslToAppendable<T:Appendable>(out:T): DoXmlNsToAppendable<T>(out), IDoXsl {

  /**
   * All three prefix lists are nullable and, with the body lambda, are passed on unchanged.
   */
  override fun xslStylesheet(excludeResultPrefixes: List<String>?, predefinedResultPrefixes: List<String>?, extensionElementPrefixes: List<String>?, body: (IDoXsl).()->Unit) = super<IDoXsl>.xslStylesheet(excludeResultPrefixes, predefinedResultPrefixes, extensionElementPrefixes, body)
  override fun xslParam(name: String, select:String?) = super<IDoXsl>.xslParam(name, select)
  /**
   * xslTemplate and xslOverlay take the same parameters, including a nullable body, so a template
   * can be declared without content.
   */
  override fun xslTemplate(match:String?, mode:String?, priority:String?, name:String?, body:((IDoXsl).()->Unit)?) = super<IDoXsl>.xslTemplate(match, mode, priority, name, body)
  override fun xslOverlay(match:String?, mode:String?, priority:String?, name:String?, body:((IDoXsl).()->Unit)?) = super<IDoXsl>.xslOverlay(match, mode, priority, name, body)
  override fun xslForEach(select: String, body: (IDoXsl).()->Unit) = super<IDoXsl>.xslForEach(select, body)
  /**
   * The sort order, case order and data type are enums nested in IDoXsl, and each may be null.
   */
  override fun xslSort(select: String?, order: IDoXsl.EXslSortOrder?, caseOrder: IDoXsl.EXslSortCaseOrder?, lang: String?, dataType: IDoXsl.EXslSortDataType?) = super<IDoXsl>.xslSort(select, order, caseOrder, lang, dataType)
  override fun xslElement(name:String, body:(IDoXsl).()->Unit) = super<IDoXsl>.xslElement(name, body)
  override fun xslAttribute(name:String, body:(IDoXsl).()->Unit) = super<IDoXsl>.xslAttribute(name, body)
  /**
   * Overload for a literal value; the overload above builds the attribute content through a body.
   */
  override fun xslAttribute(name: String, value: String) = super<IDoXsl>.xslAttribute(name, value)
  override fun xslCallTemplate(name:String, body:((IDoXsl).()->Unit)?) = super<IDoXsl>.xslCallTemplate(name, body)
  /**
   * Both select and body are forwarded even when both are given, so any rule about which one takes
   * precedence lies in IDoXsl's default.
   */
  override fun xslWithParam(name:String, select:String?, body:((IDoXsl).()->Unit)?) = super<IDoXsl>.xslWithParam(name, select, body)
  override fun xslValueOf(select: String) = super<IDoXsl>.xslValueOf(select)
  override fun xslCopyOf(select: String) = super<IDoXsl>.xslCopyOf(select)
  override fun xslIf(test:String, body: (IDoXsl).()->Unit) = super<IDoXsl>.xslIf(test, body)
  /**
   * spacePreserve is a nullable Boolean, so its three states reach the default as they are.
   */
  override fun xslText(text:String, spacePreserve:Boolean?) = super<IDoXsl>.xslText(text, spacePreserve)
  override fun xslChoose(body:(IDoXsl).()->Unit) = super<IDoXsl>.xslChoose(body)
  override fun xslWhen(test:String, body: (IDoXsl).()->Unit) = super<IDoXsl>.xslWhen(test, body)
  override fun xslOtherwise(body:(IDoXsl).()->Unit) = super<IDoXsl>.xslOtherwise(body)
  override fun xslVariable(name:String, select:String?, body:((IDoXsl).()->Unit)?) = super<IDoXsl>.xslVariable(name, select, body)
  override fun xslApplyTemplates(select:String?, mode:String?, body:((IDoXsl).()->Unit)?) = super<IDoXsl>.xslApplyTemplates(select, mode, body)
  override fun xslApplyOverlays(select:String?, mode:String?, body:((IDoXsl).()->Unit)?) = super<IDoXsl>.xslApplyOverlays(select, mode, body)
  /**
   * xslKey is one of the few calls here without a body, because all three of its arguments are
   * required strings.
   */
  override fun xslKey(name:String, match:String, use:String) = super<IDoXsl>.xslKey(name, match, use)
}
