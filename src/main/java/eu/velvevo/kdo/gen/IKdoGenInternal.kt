/*
 * Generator hooks that turn destination URIs into URLs and exclude URIs from building.
 */
package eu.velvevo.kdo.gen

interface IKdoGenInternal: IKdoGen {
  fun resolveDestUri2DestUrl(destUri: String?): String
  fun isDestUriSkipped(destUri: String): Boolean
}
