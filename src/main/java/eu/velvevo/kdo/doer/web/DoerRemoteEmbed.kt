/*
 * Renders a remote resource as HTML markup through an IDoHtml writer, choosing the element from
 * the resource's web tags or its content type. getBestWebRendition picks an EWebRendition, and
 * writeEmbed or writeEmbedOrLink sends it to one writer per rendition. Each writer opens a tag
 * with the given classes and id, sets src or href from res.url(permaUrl), and calls the optional
 * fill callback inside that tag so callers can add attributes or children. For adaptive video, an
 * HLS playlist source comes first, then up to three quality sources taken from entries that res
 * iterates.
 */
package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoer
import eu.velvevo.kdo.doer.elt
import eu.velvevo.kdo.doer.tag
import eu.velvevo.kdo.doer.binaries.IRemoteDesc
import eu.velvevo.kdo.doer.binaries.IRemoteDescCommons
import eu.velvevo.kdo.doer.binaries.IRemoteDescTags

open class DoerRemoteEmbed : IDoer {

    /**
     * Always embeds: the download and window renditions are written as iframes rather than links.
     */
    open fun writeEmbed(res: IRemoteDesc, permaUrl: Boolean, o: IDoHtml, c: DoCtx, classes: String? = null, id: String? = null, fill: ((IDoHtml, EWebRendition)->Unit)? = null): Unit {
        return when (getBestWebRendition(res)) {
            EWebRendition.iframe -> writeIframe(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.pdf -> writeIframePdf(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.img -> writeImg(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.audio -> writeAudio(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.video -> writeVideo(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.download -> writeIframe(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.window -> writeIframe(res, permaUrl, o, c, classes, id, fill)
        }
    }

    /**
     * Same dispatch as writeEmbed, except download becomes an anchor with a download attribute and
     * window becomes an anchor opening a new browsing context.
     */
    open fun writeEmbedOrLink(res: IRemoteDesc, permaUrl: Boolean, o: IDoHtml, c: DoCtx, classes: String? = null, id: String? = null, fill: ((IDoHtml, EWebRendition)->Unit)? = null): Unit {
        return when (getBestWebRendition(res)) {
            EWebRendition.iframe -> writeIframe(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.pdf -> writeIframePdf(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.img -> writeImg(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.audio -> writeAudio(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.video -> writeVideo(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.download -> writeDownload(res, permaUrl, o, c, classes, id, fill)
            EWebRendition.window -> writeOpenWindow(res, permaUrl, o, c, classes, id, fill)
        }
    }

    open fun writeIframe(res: IRemoteDesc, permaUrl: Boolean, o: IDoHtml, c: DoCtx, classes: String? = null, id: String? = null, fill: ((IDoHtml, EWebRendition)->Unit)? = null) {
        o.tag("iframe", classes, id) {
            // Each sandbox token lifts one restriction for the framed page, so dropping a token
            // blocks that ability there.
            att("sandbox", "allow-scripts allow-same-origin allow-downloads allow-forms allow-modals allow-popups allow-popups-to-escape-sandbox allow-presentation")
            att("allow","encrypted-media; picture-in-picture; fullscreen")
            att("src", res.url(permaUrl))
            fill?.invoke(this, EWebRendition.iframe)
        }
    }

    /**
     * Unlike writeIframe, no sandbox or allow attributes are set, and fill is given
     * EWebRendition.iframe, so a callback sees the same value as for a regular iframe.
     */
    open fun writeIframePdf(res: IRemoteDesc, permaUrl: Boolean, o: IDoHtml, c: DoCtx, classes: String? = null, id: String? = null, fill: ((IDoHtml, EWebRendition)->Unit)? = null) {
        o.tag("iframe", classes, id) {
            att("src", res.url(permaUrl))
            fill?.invoke(this, EWebRendition.iframe)
        }
    }

    open fun writeImg(res: IRemoteDesc, permaUrl: Boolean, o: IDoHtml, c: DoCtx, classes: String? = null, id: String? = null, fill: ((IDoHtml, EWebRendition)->Unit)? = null) {
        o.tag("img", classes, id) {
            att("src", res.url(permaUrl))
            fill?.invoke(this, EWebRendition.img)
        }
    }

    open fun writeAudio(res: IRemoteDesc, permaUrl: Boolean, o: IDoHtml, c: DoCtx, classes: String? = null, id: String? = null, fill: ((IDoHtml, EWebRendition)->Unit)? = null) {
        o.tag("audio", classes, id) {
            att("src", res.url(permaUrl))
            att("controls")
            fill?.invoke(this, EWebRendition.audio)
        }
    }

    open fun writeVideo(res: IRemoteDesc, permaUrl: Boolean, o: IDoHtml, c: DoCtx, classes: String? = null, id: String? = null, fill: ((IDoHtml, EWebRendition)->Unit)? = null) {
        if(res.has(IRemoteDescTags.Quality.adapt)) {
            o.tag("video", classes, id) {
                att("controls")
                // fill runs before the source children are added, so anything it appends comes
                // ahead of them inside the video element.
                fill?.invoke(this, EWebRendition.video)
                elt("source") {
                    att("src", res.url(permaUrl) + "/master.m3u8")
                    att("type", "application/vnd.apple.mpegurl")
                }
                // Keeps the first entry tagged as web video for each quality slot. The else-if
                // chain gives an entry with several quality tags only the first empty slot in the
                // order highest, fair, lowest. For example, an entry tagged both highest and fair
                // fills high while high is still null.
                var low: IRemoteDescCommons? = null
                var fair: IRemoteDescCommons? = null
                var high: IRemoteDescCommons? = null
                res.forEach {
                    if (it.has(IRemoteDescTags.Web.video)) {
                        if (high == null && it.has(IRemoteDescTags.Quality.highest)) {
                            high = it
                        } else if (fair == null && it.has(IRemoteDescTags.Quality.fair)) {
                            fair = it
                        } else if (low == null && it.has(IRemoteDescTags.Quality.lowest)) {
                            low = it
                        }
                    }
                }
                // Makes sure the unconditioned fallback source exists. If only a lowest entry was
                // found, it moves to fair and no media-limited low source is written; high is
                // promoted only when low is also absent.
                if (fair == null) {
                    if (low != null) {
                        fair = low
                        low = null
                    } else if (high != null) {
                        fair = high
                        high = null
                    }
                }
                // Browsers take the first source they can play, so the order is HLS, then low,
                // then high, with fair last. A null from asRemoteDesc skips that source.
                low?.asRemoteDesc(res, c)?. let{ low ->
                    elt("source") {
                        att("src", low.url(permaUrl))
                        att("media", "max-width: 750px or max-device-width: 799px")
                    }
                }
                high?.asRemoteDesc(res, c)?. let{ high ->
                    elt("source") {
                        att("src", high.url(permaUrl))
                        att("media", "min-width: 1850px or min-device-width: 1899px")
                    }
                }
                // No media query, so this source serves any screen the two conditioned sources did
                // not match.
                fair?.asRemoteDesc(res, c)?. let{ fair ->
                    elt("source") {
                        att("src", fair.url(permaUrl))
                    }
                }
            }
        } else {
            // Without the adapt tag, one src on the video element is used and no source children
            // are written.
            o.tag("video", classes, id) {
                att("src", res.url(permaUrl))
                att("controls")
                fill?.invoke(this, EWebRendition.video)
            }
        }
    }

    open fun writeDownload(res: IRemoteDesc, permaUrl: Boolean, o: IDoHtml, c: DoCtx, classes: String? = null, id: String? = null, fill: ((IDoHtml, EWebRendition)->Unit)? = null ) {
        o.tag("a", classes, id) {
            att("href", res.url(permaUrl))
            att("download")
            fill?.invoke(this, EWebRendition.download)
        }
    }

    open fun writeOpenWindow(res: IRemoteDesc, permaUrl: Boolean, o: IDoHtml, c: DoCtx, classes: String? = null, id: String? = null, fill: ((IDoHtml, EWebRendition)->Unit)? = null ) {
        o.tag("a", classes, id) {
            att("href", res.url(permaUrl))
            att("target", "_blank")
            fill?.invoke(this, EWebRendition.window)
        }
    }

    /**
     * Checks in three stages, each falling through on null. First only the first web tag is
     * checked, then the content-type prefix, then whether embeddable appears anywhere. Example:
     * web = ["embeddable", "video"] with type "video/mp4" gives video, because embeddable is not
     * matched in stage one and the type decides.
     */
    public open fun getBestWebRendition(res: IRemoteDesc): EWebRendition {
        return res.tags.web?.getOrNull(0)?.let {
            when (it) {
                IRemoteDescTags.Web.image.name -> EWebRendition.img
                IRemoteDescTags.Web.audio.name -> EWebRendition.audio
                IRemoteDescTags.Web.video.name -> EWebRendition.video
                IRemoteDescTags.Web.binary.name -> EWebRendition.download
                IRemoteDescTags.Web.pdf.name -> EWebRendition.pdf
                else -> null
            }
        } ?: res.type?.let {
            // using content-type
            when {
                it.startsWith("image/") -> EWebRendition.img
                it.startsWith("audio/") -> EWebRendition.audio
                it.startsWith("video/") -> EWebRendition.video
                // startsWith also matches a type with parameters, such as "application/pdf;
                // name=x".
                it.startsWith("application/pdf") -> EWebRendition.pdf
                else -> null
            }
        } ?: run {
            // Unlike the first stage, this searches the whole web tag list, not just its first
            // entry.
            if (res.tags.web?.contains(IRemoteDescTags.Web.embeddable.name) == true) {
                EWebRendition.iframe
            } else {
                EWebRendition.window
            }
        }
    }

    public enum class EWebRendition {
        img, audio, video, iframe, download, window, pdf;

        /**
         * True for img, video, iframe and pdf; false for audio, download and window.
         */
        public fun isSizable(): Boolean {
            return (this == img || this == video || this == iframe || this == pdf)
        }
    }

}
