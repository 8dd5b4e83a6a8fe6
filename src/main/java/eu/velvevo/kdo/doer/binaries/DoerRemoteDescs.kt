package eu.velvevo.kdo.doer.binaries

class DoerRemoteDescs : DoerRemote() {
  /**
   * Pas de cache si l'info n'est pas dans le cache !
   */
  fun getRemoteUrl(url: String): IRemoteDesc {
    // On a cache miss, a fresh description holding only the unaliased url is returned. It is
    // neither filled nor stored.
    return mapResDesc[url] ?: run {
      val urlUnalias = getRemoteSvc()?.unaliasUrl(url) ?: url
      RemoteDesc(urlUnalias)
    }

  }

}
