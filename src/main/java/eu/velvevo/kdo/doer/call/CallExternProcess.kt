/*
 * Runs an external program configured by generator properties and waits for it to finish. start
 * reads process.command, then the optional process.args (a JSON array), process.env (a JSON
 * object) and process.dir. Every command, argument, environment value and directory passes through
 * resolveVars before it goes to a ProcessBuilder. Standard output is discarded, while standard
 * error is gathered into a StringBuilder. Once the process ends, that text is logged as an error
 * on a non-zero exit or as a warning otherwise. Subclasses can add ${...} keys by overriding
 * resolveVar.
 */
package eu.velvevo.kdo.doer.call

import com.velvevo.src.ISrcContent
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl
import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet
import eu.velvevo.core.execframe.httpservlet.WebCookie
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerStart
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.transform.util.ProcessPipeStream
import java.io.File

/**
 * Permet de lancer un autre process, avec des variables ${...} résolues
 * dans la commande (process.command), les arguments (process.args),
 * l'environnement (process.env) et le répertoire courant (process.dir).
 * La sortie standard est ignorée ; la sortie erreur est remontée dans les logs du générateur.
 */
open class CallExternProcess : IDoerStart {

    override fun start(root: IMaterial, c: DoCtx) {
        val gen = c.generator
        // A missing process.command fails this cast, so nothing is launched.
        val command: String = gen.getProperty("process.command") as String
        val prc: ProcessBuilder = process(command, root, c)
        gen.getProperty("process.args")?.let {
            val args = it as String
            // Each array element becomes exactly one argument even if it contains spaces, so
            // ["-o", "${destPath}/out"] yields two arguments.
            val props = JsonParser().parseValue(args) as List<String>
            addArgs(prc, props, root, c)
        }
        gen.getProperty("process.env")?.let {
            val env = it as String
            // Only the values are resolved; keys are put as written into the environment the
            // ProcessBuilder inherited from the current process.
            val props = JsonParser().parseValue(env) as Map<String, String>
            putEnvs(prc, props, root, c)
        }
        gen.getProperty("process.dir")?.let {
            val dir = it as String
            setDir(prc, dir, root, c)
        }
        // la sortie standard n'est pas utilisée
        prc.redirectOutput(ProcessBuilder.Redirect.DISCARD)

        // Lancement du process
        val p = prc.start()
        // std error
        val pipeErr = ProcessPipeStream.pipeStream(p.errorStream, StringBuilder())
        // Attend la fin du process
        p.waitFor()
        val err = (pipeErr.get() as StringBuilder?)!!
        // Nothing is logged when stderr is empty, whatever the exit code.
        if(err.isNotEmpty()) {
            if(p.exitValue() != 0) gen.logError(err.toString())
            else gen.logWarning(err.toString())
        }
    }

    fun process(command: String, m: IMaterial, c: DoCtx) : ProcessBuilder =
        ProcessBuilder().command(resolveVars(command, m, c))
    /**
     * Each helper resolves ${...} in its value before adding it; arguments are appended after the
     * command in list order.
     */
    fun addArgs(prc: ProcessBuilder, args: List<String>, m: IMaterial, c: DoCtx) = args.forEach { prc.command().add(resolveVars(it, m, c)) }
    fun addArg(prc: ProcessBuilder, arg: String, m: IMaterial, c: DoCtx) {prc.command().add(resolveVars(arg, m, c))}
    fun putEnvs(prc: ProcessBuilder, env: Map<String, String>, m: IMaterial, c: DoCtx) = env.forEach { (k, v) -> prc.environment().put(k, resolveVars(v, m, c)) }
    fun putEnv(prc: ProcessBuilder, key: String, value: String, m: IMaterial, c: DoCtx) {prc.environment().put(key, resolveVars(value, m, c)) }
    fun setDir(prc: ProcessBuilder, dir: String, m: IMaterial, c: DoCtx) {prc.directory(File(resolveVars(dir, m, c)))}

    // résolution des variables
    fun resolveVars(s: String, m:IMaterial, c: DoCtx) : String =
        replVars.replace(s) { r -> resolveVar(r.groupValues[1], m, c) }

    /**
     * Keys are matched exactly first, then by prefix, and an unrecognised key is returned
     * unchanged as the replacement. pubPath and destPath give an empty string when no file path is
     * found, and genProp does the same for an unset property.
     */
    protected open fun resolveVar(key: String, m: IMaterial, c: DoCtx) : String = when(key) {
        // ${userAccount}
        "userAccount" -> c.genCtx.contextUser.account
        // ${srcUri}
        "srcUri" -> m.root.srcNode.srcUri
        // ${pubPath} pour l'emplacement du site
        "pubPath" -> SrcFeatureAlternateUrl.getFilePath(c.generator.pubRoot as ISrcContent)?: ""
        // ${destPath} pour l'emplacement de l'export
        "destPath" -> c.generator.asStaticGen?.destRoot?.let {SrcFeatureAlternateUrl.getFilePath(it as ISrcContent)}?: ""
        // ${genProp:loggingFile}
        else -> if(key.startsWith("genProp:")) c.generator.getProperty(key.substring("genProp:".length)) as String?: ""
        // ${currentUserCookie:<execFrameId>}
        else if(key.startsWith("currentUserCookie:")) {
            val exFrmId = key.substring("currentUserCookie:".length)
            // A frame that exists but is not an HTTP servlet frame is treated as unknown and
            // throws.
            val exFrm = c.genCtx.universe.getExecFrame(exFrmId) as? IExecFrameHttpServlet
            if(exFrm != null) {
                val cookies = mutableListOf<WebCookie>()
                exFrm.authConnector.setCookieSession(cookies, c.genCtx.contextUser, null, null, exFrm)
                // Asks the frame's auth connector to create a session cookie for the context user,
                // then returns the first cookie as a full Set-Cookie header value.
                cookies[0].getRFC6265SetCookie()!!
            } else
                throw ScException("ExecFrame unknown: $exFrmId")
        }
        // ${currentUserToken:<execFrameId>}
        else if(key.startsWith("currentUserToken:")) {
            val exFrmId = key.substring("currentUserToken:".length)
            val exFrm = c.genCtx.universe.getExecFrame(exFrmId) as? IExecFrameHttpServlet
            if(exFrm != null) {
                val cookies = mutableListOf<WebCookie>()
                exFrm.authConnector.setCookieSession(cookies, c.genCtx.contextUser, null, null, exFrm)
                // Uses the same session cookie as above, but returns only its bare value.
                cookies[0].value!!
            } else
                throw ScException("ExecFrame unknown: $exFrmId")
        }
        else key
    }

    /**
     * Adds nothing beyond the inherited initialisation.
     */
    override fun initCtx(root: IMaterial, c: DoCtx) {
        super.initCtx(root, c)
    }

}
