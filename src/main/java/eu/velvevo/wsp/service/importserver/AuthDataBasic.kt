package eu.velvevo.wsp.service.importserver

import java.nio.charset.StandardCharsets
import java.util.Base64

/** Basic sign-in on another server: an account and its password. */
class AuthDataBasic(val account: String, val pwd: String) {

  /** The value of the Authorization header. */
  fun authorization(): String = "Basic " + Base64.getEncoder().encodeToString("$account:$pwd".toByteArray(StandardCharsets.UTF_8))
}
