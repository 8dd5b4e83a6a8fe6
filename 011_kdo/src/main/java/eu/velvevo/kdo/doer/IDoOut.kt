package eu.velvevo.kdo.doer

import com.velvevo.src.ISrcNode

import eu.velvevo.kdo.doout.IDoJsXml
import eu.velvevo.kdo.doout.IDoXsl

import java.io.Closeable
import java.io.OutputStream

/**
 * Interface permettant de choisir le résultat de production d'un Doer.
 * Fournit un Serializer de la classe voulue qui permet de sérialiser la sortie dans un flux.
 */
interface IDoOut : Closeable {
   /**
    * Each as* method picks the format of the serializer that writes into this output.
    */
   fun asBinary(): OutputStream
   fun asText(): Appendable
   fun asJson(indent: Boolean = false): IDoJson
   fun asXml(indent: Boolean = false): IDoXml
   fun asXsl(indent: Boolean = false): IDoXsl
   fun asXmlNs(pullupNs: Boolean = false, indent: Boolean = false): IDoXmlNs
   /**
    * polyglot defaults to true, so self-closing tags come out as `<tag />`.
    */
   fun asHtml(polyglot: Boolean = true, indent: Boolean = false): IDoHtml
   /**
    * Retourne un [IDoHtml] qui produit une page HTML.
    */
   fun asHtmlDoc(polyglot: Boolean = true, indent: Boolean = false): IDoHtml
   fun asJs(): IDoJs
   fun asJsXml(): IDoJsXml

   // Raccourci pour copier un ISrcNode déjà sérialisé
   fun fromSrc(from: ISrcNode)
}
